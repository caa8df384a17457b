/*
 * Serves interstitial quality requests through two overloads. The timeout overload runs the base
 * request and registers the Bellalin adapter version. It then builds a tagged AdInfo, narrows the
 * source ad to the network's own interstitial object, builds an adapter through AdapterFactory and
 * attaches it to that object. The listener overload runs the base request and then calls detach on
 * whatever adController is set, passing the source ad as given.
 */
package p.haeg.ads;

import ai.bellalin.sdk.BellalinWrap;

import com.mibefen.sdk.adapter.AdQualityListener;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.inmobi.ads.InMobiInterstitial;
import com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler;

import java.util.Map;

/**
 * Routes interstitial quality requests to a Bellalin-tagged AdInfo and an adapter chosen by network.
 */
public class BellalinInterstitialAd extends AdBaseHandler<Object> {

    public BellalinInterstitialAd(Object sourceAd, AdVerificationReporter parent) {
        super(sourceAd, AdFormat.INTERSTITIAL, parent);
    }

    @Override
    public void requestAdQuality(Object sourceAd, String mediationId, AdSdk network, String adConfig, String responseId, String appConfig, String payload, Map<String, Object> extras, AdQualityTimeout callback) {
        super.requestAdQuality(sourceAd, mediationId, network, adConfig, responseId, appConfig, payload, extras, callback);
        // Registers Bellalin with its SDK version on every request, before the adapter is created.
        initBellalinSdk();

        // A null extras map or a missing "ad_unit_id" key yields an empty ad unit id.
        String adUnitId = extras != null && extras.containsKey("ad_unit_id") ? extras.get("ad_unit_id").toString() : "";
        AdInfo adContext = createAdContext(sourceAd, adUnitId, mediationId);
        // The mediation id is stored as the ad object, and the response id later becomes the
        // mediation id.
        adContext.setAdObject(mediationId);
        // The payload wins when present; appConfig is used only when the payload is null.
        adContext.setConfig(payload != null ? payload : appConfig);
        adContext.setExtras(extras);
        adContext.setMediationId(responseId);
        // Because sourceAd is reassigned, both the adapter and attach receive the narrowed object,
        // not the original holder.
        sourceAd = resolveNativeAdObject(sourceAd, network);
        adController = AdapterFactory.buildInterstitialAdapter(context, null, callback, adContext, sourceAd, network);

        // AdapterFactory may return null, in which case nothing is attached.
        if (adController != null) {
            adController.attach(sourceAd);
        }
    }

    public void initBellalinSdk() {
        AdapterManager.getInstance().registerAdapter(AdSdk.BELLALIN, BellalinWrap.Companion.getSDKVersion());
    }

    @Override
    public void requestAdQuality(Object sourceAd, String mediationId, AdSdk network, String adConfig, String responseId, String appConfig, String payload, Map<String, Object> extras, AdQualityListener callback) {
        super.requestAdQuality(sourceAd, mediationId, network, adConfig, responseId, appConfig, payload, extras, callback);
        if (adController != null) {
            // Here detach receives the caller's sourceAd, not the narrowed object built in the
            // other overload.
            adController.detach(sourceAd);
        }
    }

    /**
     * Always tagged BELLALIN; mediationId is ignored.
     */
    public AdInfo createAdContext(Object sourceAd, String adUnitId, Object mediationId) {
        return new AdInfo(AdSdk.BELLALIN, sourceAd, adUnitId);
    }

    /**
     * For each listed network, and only when that network's interstitial class is on the
     * classpath, searches the source ad at depth 3 for an instance of that class. If the class is
     * absent, nothing is found, or the network has no case, sourceAd is returned unchanged. For
     * example, for ADMOB a found InterstitialAd is returned in place of its holder.
     */
    public Object resolveNativeAdObject(Object sourceAd, AdSdk network) {
        switch (network) {
            case ADMOB:
                // The class check comes first so the class literal is evaluated only when the
                // optional library is present.
                if (AppUtils.isClassPresent("com.google.android.gms.ads.interstitial.InterstitialAd")) {
                    Object specificAd = ActivityFinder.findInstanceWithDepth(InterstitialAd.class, sourceAd, 3);
                    if (specificAd != null) {
                        return specificAd;
                    }
                }
                break;
            case FACEBOOK:
                if (AppUtils.isClassPresent("com.facebook.ads.InterstitialAd")) {
                    Object specificAd = ActivityFinder.findInstanceWithDepth(com.facebook.ads.InterstitialAd.class, sourceAd, 3);
                    if (specificAd != null) {
                        return specificAd;
                    }
                }
                break;
            case GAM:
                if (AppUtils.isClassPresent("com.google.android.gms.ads.admanager.AdManagerInterstitialAd")) {
                    Object specificAd = ActivityFinder.findInstanceWithDepth(AdManagerInterstitialAd.class, sourceAd, 3);
                    if (specificAd != null) {
                        return specificAd;
                    }
                }
                break;
            case INMOBI:
                if (AppUtils.isClassPresent("com.inmobi.ads.InMobiInterstitial")) {
                    Object specificAd = ActivityFinder.findInstanceWithDepth(InMobiInterstitial.class, sourceAd, 3);
                    if (specificAd != null) {
                        return specificAd;
                    }
                }
                break;
            case MINTEGRAL:
                if (AppUtils.isClassPresent("com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler")) {
                    Object specificAd = ActivityFinder.findInstanceWithDepth(MBBidInterstitialVideoHandler.class, sourceAd, 3);
                    if (specificAd != null) {
                        return specificAd;
                    }
                }
                break;
            default:
                break;
        }
        return sourceAd;
    }
}
