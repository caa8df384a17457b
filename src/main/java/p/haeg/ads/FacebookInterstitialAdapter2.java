package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Reports metadata for a Facebook interstitial, reading its details through
 * FacebookNativeMetadata.
 */
public class FacebookInterstitialAdapter2 extends BaseRewardedWrapper implements RewardedAdWrapper {
    
    
    public final FacebookNativeMetadata adHelper;
    public final AdInfo adWrapper;
    
    public FacebookInterstitialAdapter2(Object interstitialAd, AdInfo facebookAdWrapper) {
        // The ad is held weakly, so this wrapper does not keep it from being garbage collected.
        setViewRef(new WeakReference<>(interstitialAd));
        this.adWrapper = facebookAdWrapper;
        this.adHelper = new FacebookNativeMetadata(facebookAdWrapper.getSdk(), AdFormat.INTERSTITIAL);
    }
    
    @Override
    public void setAdObject(Object adToLoadFrom) {
        adHelper.load(new WeakReference<>(adToLoadFrom));
    }
    
    @Override
    public void onHide() {
        adHelper.reinit();
    }
    
    @Override
    public String getPlacementId(Object ad) {
        // The configured placement wins only when it is non-empty. Otherwise the helper's content
        // type is used.
        return !TextUtils.isEmpty(adWrapper.getConfigIfSameSdk(getSdkType(), this.getAdSdk())) ? adWrapper.getConfigIfSameSdk(getSdkType(), this.getAdSdk()) : adHelper.getContentType();
    }
    
    @Override
    public AdHolder2 getHelper() {
        return this.adHelper;
    }
    
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.FACEBOOK;
    }
    
    @Override
    public AdRequest2 getFormatType() {
        return AdRequest2.INTERSTITIAL_AD_JSON;
    }
    
    @Override
    public String getNetworkName() {
        return adHelper.getRequestId();
    }
    
    /**
     * No creative id or ad id is reported, and the price is always 0.
     */
    @Override
    public String getCreativeId() {
        return null;
    }
    
    @Override
    public String getAdId() {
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
    public String getAdVersion() {
        return adWrapper.getResponseId();
    }
    
    @Override
    public AdLayoutParams createFormat() {
        return new AdLayoutParams(AdFormat.INTERSTITIAL);
    }
    
    @Override
    public AdSdk getSdkType() {
        return adWrapper.getSdk();
    }
    
    @Override
    public void clearRefs() {
        // Base references are cleared first, then the helper, then the AdInfo data.
        super.clearRefs();
        adHelper.clear();
        adWrapper.clearData();
    }
}
