package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Reports metadata for a Unity ad through UnityInterstitialHelper. The format is always
 * interstitial.
 */
public class UnityAdapter extends BaseRewardedWrapper {
    
    public final UnityInterstitialHelper adHelper;
    public final AdInfo adWrapper;
    
    public UnityAdapter(Object rewardedAd, AdInfo inMobiAdWrapper) {
        setViewRef(new WeakReference<>(rewardedAd));
        this.adWrapper = inMobiAdWrapper;
        this.adHelper = new UnityInterstitialHelper(inMobiAdWrapper.getSdk());
    }
    
    @Override
    public void setAdObject(Object adToLoadFrom) {
        // Reloads the helper's key from the given object.
        adHelper.loadInterstitialKey(new WeakReference<>(adToLoadFrom));
    }
    
    @Override
    public void onHide() {
        adHelper.reset();
    }
    
    @Override
    public String getPlacementId(Object ad) {
        // The configured placement wins when it is non-empty. Otherwise the helper reloads its key
        // from the given ad before returning the parsed id, which replaces any earlier loaded
        // state.
        if (!TextUtils.isEmpty(adWrapper.getConfigIfSameSdk(getSdkType(), this.getAdSdk()))) {
            return adWrapper.getConfigIfSameSdk(getSdkType(), this.getAdSdk());
        } else {
            adHelper.loadInterstitialKey(new WeakReference<>(ad));
            return adHelper.getParsedId();
        }
    }
    
    @Override
    public AdHolder2 getHelper() {
        return this.adHelper;
    }
    
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.UNITY;
    }
    
    @Override
    public String getCreativeId() {
        return adHelper.extractId(getView());
    }
    
    /**
     * No network name is reported, and the price is always 0.
     */
    @Override
    public String getNetworkName() {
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
