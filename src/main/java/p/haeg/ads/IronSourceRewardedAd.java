/*
 * Serves as the ad source for rewarded ads, keeping the ad object weakly and handing loading,
 * creative id and payload to a bid parser built for the placement_id extra. Unit and response ids
 * come from the AdInfo; getSdk is fixed to IRONSOURCE while getAdSdk returns the AdInfo's SDK.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class IronSourceRewardedAd extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    public final IronSourceBidParser adLoader;
    public final AdInfo adConfig;

    public IronSourceRewardedAd(Object adObject, AdInfo adConfig, IronSourceRewardedConfig config) {
        // Held through a weak reference, so this source doesn't keep the ad object reachable.
        setViewRef(new WeakReference<>(adObject));
        this.adConfig = adConfig;
        adLoader = new IronSourceBidParser(config, adConfig.getSdk(), AdFormat.REWARDED, adConfig.getStringExtra("placement_id"));
    }

    @Override
    public void load(Object object) {
        // Each load gives the parser its own weak reference to the new object.
        adLoader.fetchBid(new WeakReference<>(object));
    }

    @Override
    public String getCreativeId(Object adObject) {
        return adLoader.getCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return adLoader;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.IRONSOURCE;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.REWARDED_AD_JSON;
    }

    @Override
    public String getAdUnitId() {
        return adConfig.getUnitId();
    }

    @Override
    public String getResponseId() {
        return adConfig.getResponseId();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }


    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getMediationId() {
        return null;
    }


    @Override
    public AdSdk getAdSdk() {
        return adConfig.getSdk();
    }


    @Override
    public void reset() {
        // Clears the base holder first, then the parser, then the AdInfo data.
        super.reset();
        adLoader.reset();
        adConfig.clearData();

    }

    @Override
    public void pause() {
        // Pausing re-runs the parser's init.
        adLoader.init();
    }
}
