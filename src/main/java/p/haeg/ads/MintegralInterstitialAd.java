/*
 * Adapts a Mintegral interstitial to the extended ad adapter interface. The constructor builds a
 * MintegralCampaignAd for the AdInfo's SDK and loads the ad object into it immediately. Most
 * getters then read from that handler or from the AdInfo. pause releases the handler, and reset
 * clears both the handler and the AdInfo data.
 */
package p.haeg.ads;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class MintegralInterstitialAd extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final MintegralCampaignAd adHandler;
    public final AdInfo adWrapper;

    public MintegralInterstitialAd(Object interstitialAdObject, AdInfo adWrapper, MintegralInterstitialConfig adNetworkConfig) {
        this.adWrapper = adWrapper;
        adHandler = new MintegralCampaignAd(adNetworkConfig, adWrapper.getSdk(), AdFormat.INTERSTITIAL);
        // Loading from the constructor means the handler already holds the ad before any getter is
        // called.
        load(interstitialAdObject);
    }

    @Override
    public void load(Object adObject) {
        // Only a weak reference is handed on, so the handler does not keep the ad object
        // reachable.
        adHandler.load(new WeakReference<>(adObject));
    }

    @Override
    public void pause() {
        adHandler.release();
    }

    @Override
    public AdPayload getAdPayload() {
        return adHandler;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.MINTEGRAL;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.INTERSTITIAL_AD_JSON;
    }

    @Override
    public String getContent() {
        return adHandler.getAdHtml();
    }

    @Override
    public String getImpressionId() {
        return adHandler.getRequestId();
    }

    @Override
    public String getAdUnitId() {
        return adHandler.getPlacementId();
    }

    @Override
    public Double getPrice() {
        // The price is fixed at 0.0 and is not read from the ad.
        return 0.0;
    }

    @Override
    public String getResponseId() {
        return adWrapper.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Returns the ad only when it is a ViewGroup, and null otherwise.
        if (adWrapper.getAd() instanceof ViewGroup) {
            return (ViewGroup) adWrapper.getAd();
        }
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adWrapper.getSdk();
    }

    @Override
    public void reset() {
        super.reset();
        adHandler.clear();
        adWrapper.clearData();
    }

    @Override
    public String getCreativeId(Object ad) {
        // A non-empty config stored on the AdInfo takes precedence over the handler's creative ID.
        // getConfigIfSameSdk is given the AdInfo's SDK and the fixed MINTEGRAL value, and it is
        // called twice: once for the test and once for the returned value.
        return !TextUtils.isEmpty(adWrapper.getConfigIfSameSdk(getAdSdk(), getSdk()))
                ? adWrapper.getConfigIfSameSdk(getAdSdk(), getSdk()) : adHandler.getCreativeId();
    }

    @Override
    public String getMediationId() {
        return null;
    }
}
