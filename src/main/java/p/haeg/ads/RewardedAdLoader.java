/*
 * Starts verification of rewarded ads. The overload taking an AdQualityTimeout builds an
 * AdSdk.BELLALIN AdInfo from the request, digs the network's own rewarded ad out of the given
 * object, builds an ad controller and attaches it. The overload taking an AdQualityListener only
 * forwards to the base class and then detaches whatever controller adController holds.
 * verificationReporter is the one reporter handed to every controller built here.
 */
package p.haeg.ads;

import ai.bellalin.sdk.BellalinWrap;

import com.mibefen.sdk.adapter.AdQualityListener;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.inmobi.ads.InMobiInterstitial;
import com.mbridge.msdk.out.MBBidRewardVideoHandler;

import java.util.Map;

public class RewardedAdLoader extends AdBaseHandler<Object> {
    /**
     * An empty anonymous body compiles only because AdVerificationReporter has no abstract
     * methods, so this instance keeps every default.
     */
    public final AdVerificationReporter verificationReporter = new AdVerificationReporter() {
    };

    public RewardedAdLoader(Object adObject, AdVerificationReporter adRequestLoaderListener) {
        super(adObject, AdFormat.REWARDED, adRequestLoaderListener);
    }

    @Override
    public void requestAdQuality(Object adObject, String adUnitId, AdSdk adSdk, String adRequestId, String adMarkup, String adTagUrl, String adWrapperData, Map<String, Object> extraParameters, AdQualityTimeout adCallback) {
        super.requestAdQuality(adObject, adUnitId, adSdk, adRequestId, adMarkup, adTagUrl, adWrapperData, extraParameters, adCallback);
        // Registers the Bellalin adapter on every request, before a controller is created.
        initBellalinSdk();
        // The ad_unit_id extra, read through toString, becomes the AdInfo's unit id, or an empty
        // string when absent or extras are null; e.g. extras {ad_unit_id: 42} give "42".
        AdInfo adData = createAdConfig(adObject, extraParameters != null && extraParameters.containsKey("ad_unit_id") ? extraParameters.get("ad_unit_id").toString() : "", adUnitId);
        adData.setAdObject(adUnitId);
        // adWrapperData wins over adTagUrl when both are non-null.
        adData.setConfig(adWrapperData != null ? adWrapperData : adTagUrl);
        adData.setExtras(extraParameters);
        // The ad markup is stored as the mediation id.
        adData.setMediationId(adMarkup);
        Object resolvedAdObject = resolveRewardedAd(adObject, adSdk);
        // The AHListener is null; if the factory returns null, nothing is attached.
        adController = AdapterFactory.buildRewardedAdapter(verificationReporter, null, adCallback, adData, resolvedAdObject, adSdk);

        if (adController != null) {
            adController.attach(resolvedAdObject);
        }
    }

    public void initBellalinSdk() {
        AdapterManager.getInstance().registerAdapter(AdSdk.BELLALIN, BellalinWrap.Companion.getSDKVersion());
    }

    @Override
    public void requestAdQuality(Object adObject, String adUnitId, AdSdk adSdk, String adRequestId, String adMarkup, String adTagUrl, String adWrapperData, Map<String, Object> extraParameters, AdQualityListener adCallback) {
        super.requestAdQuality(adObject, adUnitId, adSdk, adRequestId, adMarkup, adTagUrl, adWrapperData, extraParameters, adCallback);
        if (adController != null) {
            adController.detach(adObject);
        }
    }

    /**
     * Always builds a BELLALIN AdInfo, whatever network the request came from.
     */
    public AdInfo createAdConfig(Object object, String adUnitId, Object adRequestId) {
        return new AdInfo(AdSdk.BELLALIN, object, adUnitId);
    }

    // Looks up the network's own rewarded ad object inside the given object, falling back to the object itself.
    public Object resolveRewardedAd(Object adObject, AdSdk sdk) {
        Object resultAdObject = adObject;
        // Each branch checks that the network's class is present before touching it, so an absent
        // network SDK leaves the object as given. Search depth is 3; ADMOB and GAM look for the
        // same class, INMOBI looks for InMobiInterstitial, and any other SDK gets adObject back.
        switch (sdk) {
            case ADMOB:
                if (AppUtils.isClassPresent("com.google.android.gms.ads.rewarded.RewardedAd")) {
                    RewardedAd rewardedAd = ActivityFinder.findInstanceWithDepth(RewardedAd.class, adObject, 3);
                    if (rewardedAd != null) {
                        resultAdObject = rewardedAd;
                    }
                }
                break;
            case GAM:
                if (AppUtils.isClassPresent("com.google.android.gms.ads.rewarded.RewardedAd")) {
                    RewardedAd rewardedAd = ActivityFinder.findInstanceWithDepth(RewardedAd.class, adObject, 3);
                    if (rewardedAd != null) {
                        resultAdObject = rewardedAd;
                    }
                }
                break;
            case FACEBOOK:
                if (AppUtils.isClassPresent("com.facebook.ads.RewardedVideoAd")) {
                    RewardedVideoAd fbRewardAd = ActivityFinder.findInstanceWithDepth(RewardedVideoAd.class, adObject, 3);
                    if (fbRewardAd != null) {
                        resultAdObject = fbRewardAd;
                    }
                }
                break;
            case INMOBI:
                if (AppUtils.isClassPresent("com.inmobi.ads.InMobiInterstitial")) {
                    InMobiInterstitial rewardedAd = ActivityFinder.findInstanceWithDepth(InMobiInterstitial.class, adObject, 3);
                    if (rewardedAd != null) {
                        resultAdObject = rewardedAd;
                    }
                }
                break;
            case MINTEGRAL:
                if (AppUtils.isClassPresent("com.mbridge.msdk.out.MBBidRewardVideoHandler")) {
                    MBBidRewardVideoHandler rewardedAd = ActivityFinder.findInstanceWithDepth(MBBidRewardVideoHandler.class, adObject, 3);
                    if (rewardedAd != null) {
                        resultAdObject = rewardedAd;
                    }
                }
                break;
            default:
                break;
        }
        return resultAdObject;
    }
}
