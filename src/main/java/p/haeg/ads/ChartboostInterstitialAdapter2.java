package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Chartboost interstitial wrapper. Parsing needs an Activity, and ids come from the config when it
 * matches this SDK.
 */
public class ChartboostInterstitialAdapter2 extends BaseRewardedWrapper implements RewardedAdWrapper {
    public final AdMarkupParser chartboostAd;
    public final AdInfo adUnitConfig;
    public final AdRequest2 adRequest;

    public ChartboostInterstitialAdapter2(Object content, AdInfo config, AdRequest2 callback, AdMarkupParser ad) {
        setViewRef(new WeakReference<>(content));
        chartboostAd = ad;
        adUnitConfig = config;
        adRequest = callback;
    }

    @Override
    public void bindAd(Object content) {
        // Content that is not an Activity falls back to getActivity(). If neither is available,
        // nothing is parsed.
        if (content instanceof Activity) {
            chartboostAd.parseResponse(new WeakReference<>(content));
        } else {
            if (getActivity() != null) {
                chartboostAd.parseResponse(new WeakReference<>(getActivity()));
            }
        }
    }

    @Override
    public String resolveAdId(Object ad) {

        // The config id is used only when the mediation SDK matches Chartboost. An empty id falls
        // back to the creative id from the parsed markup.
        if (!TextUtils.isEmpty(adUnitConfig.getConfigIfSameSdk(getMediationSdk(), getSdk()))) {
            return adUnitConfig.getConfigIfSameSdk(getMediationSdk(), getSdk());
        } else {
            return chartboostAd.getCreativeId();
        }
    }

    @Override
    public AdHolder2 getAd() {
        return chartboostAd;
    }

    @Override
    public String getAdUnitId() {
        // This adapter never reports an ad unit id.
        return null;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.CHARTBOOST;
    }

    @Override
    public AdRequest2 getCallbacks() {
        return adRequest;
    }

    @Override
    public String getAdId() {
        return chartboostAd.getMarkup();
    }

    @Override
    public String getErrorMessage() {
        // The error message is the parsed markup text.
        return chartboostAd.getMarkupText();
    }

    @Override
    public Double getPrice() {
        // The price is reported as zero, not as null.
        return 0D;
    }

    @Override
    public String getPlacementId() {
        return adUnitConfig.getResponseId();
    }

    @Override
    public String getCreativeId() {
        return chartboostAd.getLandingPage();
    }

    @Override
    public AdLayoutParams createAdFormat() {
        return new AdLayoutParams(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getMediationSdk() {
        return adUnitConfig.getSdk();
    }

    @Override
    public void destroy() {
        // Release is kept separate from clearRefs, which only resets the parser for reuse.
        chartboostAd.release();
    }

    @Override
    public void clearRefs() {
        super.clearRefs();
        chartboostAd.reset();
        adUnitConfig.clearData();
    }
}
