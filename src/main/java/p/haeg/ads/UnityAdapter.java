/*
 * Adapts a Unity full-screen ad to the shared view holder so that its ids can be reported. The ad
 * is held weakly. UnityInterstitialHelper parses ids from the objects handed to load or
 * getCreativeId, and the AdInfo wrapper supplies the unit id and the response id. getBannerSize
 * always reports the interstitial size.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class UnityAdapter extends ActivityAwareViewHolder {
    
    public final UnityInterstitialHelper adHelper;
    public final AdInfo adWrapper;
    
    public UnityAdapter(Object rewardedAd, AdInfo inMobiAdWrapper) {
        setViewRef(new WeakReference<>(rewardedAd));
        this.adWrapper = inMobiAdWrapper;
        this.adHelper = new UnityInterstitialHelper(inMobiAdWrapper.getSdk());
    }
    
    @Override
    public void load(Object adToLoadFrom) {
        adHelper.loadInterstitialKey(new WeakReference<>(adToLoadFrom));
    }
    
    @Override
    public void pause() {
        // Pausing calls the helper's reset; a full reset instead calls its clear and also clears
        // the view reference and the wrapper.
        adHelper.reset();
    }
    
    @Override
    public String getCreativeId(Object ad) {
        if (!TextUtils.isEmpty(adWrapper.getConfigIfSameSdk(getAdSdk(), this.getSdk()))) {
            return adWrapper.getConfigIfSameSdk(getAdSdk(), this.getSdk());
        } else {
            // In the fallback, the ad passed in is parsed again rather than relying on an earlier
            // load.
            adHelper.loadInterstitialKey(new WeakReference<>(ad));
            return adHelper.getParsedId();
        }
    }
    
    @Override
    public AdPayload getAdPayload() {
        return this.adHelper;
    }
    
    @Override
    public AdSdk getSdk() {
        return AdSdk.UNITY;
    }
    
    @Override
    public String getContent() {
        // Content is extracted from the view held by the base class, not from the wrapper's ad.
        return adHelper.extractId(getView());
    }
    
    @Override
    public String getImpressionId() {
        // No impression id is reported for Unity ads.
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
