/*
 * Runs a banner quality check for a Bellalin ad. The timeout overload of requestAdQuality
 * registers the SDK version and builds an AdInfo from the call's arguments. It then has the
 * factory build a banner controller and attaches that controller to the context. The listener
 * overload detaches that controller again.
 */
package p.haeg.ads;

import ai.bellalin.sdk.BellalinWrap;

import com.mibefen.sdk.adapter.AdQualityListener;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.util.Map;

/**
 * Banner handler for Bellalin. It registers the SDK version, builds the ad info and attaches a
 * controller.
 */
public class BellalinBannerAd extends AdBaseHandler<Object> {

    public BellalinBannerAd(Object bannerAdView, AdVerificationReporter adContext) {
        super(bannerAdView, AdFormat.BANNER, adContext);
    }

    @Override
    public void requestAdQuality(Object context, String adObject, AdSdk sdk, String adUnitId, String cdnUrl, String globalConfig, String config, Map<String, Object> map, AdQualityTimeout adConfig) {
        super.requestAdQuality(context, adObject, sdk, adUnitId, cdnUrl, globalConfig, config, map, adConfig);
        // Registers Bellalin with its SDK version before the controller is created.
        initBellalinSdk();
        // The unit id comes from the map's "ad_unit_id" entry via toString; a null map or missing
        // key gives an empty string.
        AdInfo adInfo = createAdWrapper(context, (map != null && map.containsKey("ad_unit_id")) ? map.get("ad_unit_id").toString() : "", adObject);
        adInfo.setAdObject(adObject);
        // A specific config wins, and globalConfig is used only when config is null.
        adInfo.setConfig(config != null ? config : globalConfig);
        adInfo.setExtras(map);
        adInfo.setMediationId(cdnUrl);
        adController = AdapterFactory.buildBannerAdapter(
                this.context,
                null,
                adConfig,
                adInfo,
                resolveAdView(context, sdk),
                null,
                sdk);
        if (adController != null) {
            adController.attach(context);
        }
    }

    public void initBellalinSdk() {
        AdapterManager.getInstance().registerAdapter(AdSdk.BELLALIN, BellalinWrap.Companion.getSDKVersion());
    }

    @Override
    public void requestAdQuality(Object context, String adObject, AdSdk sdk, String adUnitId, String cdnUrl, String globalConfig, String config, Map<String, Object> map, AdQualityListener adQualityListener) {
        super.requestAdQuality(context, adObject, sdk, adUnitId, cdnUrl, globalConfig, config, map, adQualityListener);
        if (adController != null) {
            adController.detach(context);
        }
    }

    /**
     * adObject is ignored; only the context and unit id go into the AdInfo.
     */
    public AdInfo createAdWrapper(Object context, String adUnitId, Object adObject) {
        return new AdInfo(AdSdk.BELLALIN, context, adUnitId);
    }

    /**
     * Returns the object unchanged; sdk is not used.
     */
    public Object resolveAdView(Object adObject, AdSdk sdk) {
        return adObject;
    }
}
