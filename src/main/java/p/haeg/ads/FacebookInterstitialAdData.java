/*
 * Adapts a Facebook interstitial ad to the extended adapter interface so that its identifiers can
 * be reported. The ad object is held only weakly. A FacebookNativeMetadata helper extracts
 * metadata once load receives the ad, and the AdInfo wrapper supplies the unit id and the response
 * id. reset clears the view reference, the helper and the wrapper together.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FacebookInterstitialAdData extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    
    
    public final FacebookNativeMetadata adHelper;
    public final AdInfo adWrapper;
    
    public FacebookInterstitialAdData(Object interstitialAd, AdInfo facebookAdWrapper) {
        // With a weak reference, the ad can be garbage-collected while this holder is still alive.
        setViewRef(new WeakReference<>(interstitialAd));
        this.adWrapper = facebookAdWrapper;
        this.adHelper = new FacebookNativeMetadata(facebookAdWrapper.getSdk(), AdFormat.INTERSTITIAL);
    }
    
    @Override
    public void load(Object adToLoadFrom) {
        adHelper.load(new WeakReference<>(adToLoadFrom));
    }
    
    @Override
    public void pause() {
        // Pausing reinitializes the helper, whereas reset clears it and also clears the wrapper.
        adHelper.reinit();
    }
    
    @Override
    public String getCreativeId(Object ad) {
        // If getConfigIfSameSdk returns a non-empty value when given the wrapper's SDK and
        // FACEBOOK, that value is returned. A null or empty value falls back to the helper's
        // content type.
        return !TextUtils.isEmpty(adWrapper.getConfigIfSameSdk(getAdSdk(), this.getSdk())) ? adWrapper.getConfigIfSameSdk(getAdSdk(), this.getSdk()) : adHelper.getContentType();
    }
    
    @Override
    public AdPayload getAdPayload() {
        return this.adHelper;
    }
    
    @Override
    public AdSdk getSdk() {
        return AdSdk.FACEBOOK;
    }
    
    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.INTERSTITIAL_AD_JSON;
    }
    
    @Override
    public String getImpressionId() {
        // The impression id is the request id that the helper extracted.
        return adHelper.getRequestId();
    }
    
    @Override
    public String getContent() {
        return null;
    }
    
    @Override
    public String getMediationId() {
        return null;
    }
    
    @Override
    public String getAdUnitId() {
        return adWrapper.getUnitId();
    }
    
    @Override
    public Double getPrice() {
        return 0D;
    }
    
    @Override
    public String getResponseId() {
        return adWrapper.getResponseId();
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
        adHelper.clear();
        adWrapper.clearData();
    }
}
