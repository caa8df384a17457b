/*
 * Exposes an InMobi rewarded ad's identifiers, content and placement through the shared view
 * holder interface. The ad is held weakly. AdMetadata reads values once load receives the ad, and
 * the AdInfo wrapper supplies the SDK, the response id and the underlying ad object.
 */
package p.haeg.ads;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Reports metadata for an InMobi rewarded ad, read through a AdMetadata built from the rewarded
 * config.
 */
public class InMobiRewardedAdapter extends ActivityAwareViewHolder {
    
    public final AdMetadata adHelper;
    public final AdInfo adWrapper;
    
    
    public InMobiRewardedAdapter(Object rewardedVideoAd, AdInfo inMobiAdWrapper, InMobiRewardedConfig baseConfig) {
        setViewRef(new WeakReference<>(rewardedVideoAd));
        this.adWrapper = inMobiAdWrapper;
        this.adHelper = new AdMetadata(baseConfig, inMobiAdWrapper.getSdk(), AdFormat.REWARDED);
    }
    
    @Override
    public void load(Object adToLoadFrom) {
        adHelper.load(new WeakReference<>(adToLoadFrom));
    }
    
    /**
     * Pausing leaves all extracted metadata in place; only reset clears it.
     */
    @Override
    public void pause() {
    
    }
    
    @Override
    public String getCreativeId(Object ad) {
        // A non-empty value from the wrapper for the INMOBI SDK takes priority; a null or empty
        // value falls back to the helper's creative id.
        return !TextUtils.isEmpty(adWrapper.getConfigIfSameSdk(getAdSdk(), this.getSdk())) ? adWrapper.getConfigIfSameSdk(getAdSdk(), this.getSdk()) : adHelper.getCreativeId();
    }
    
    @Override
    public AdPayload getAdPayload() {
        return this.adHelper;
    }
    
    @Override
    public AdSdk getSdk() {
        return AdSdk.INMOBI;
    }
    
    @Override
    public String getContent() {
        return adHelper.getContent();
    }
    
    @Override
    public String getImpressionId() {
        return adHelper.getImpressionId();
    }
    
    @Override
    public String getAdUnitId() {
        // The ad unit id comes from the metadata's placement id, not from the wrapper's unit id as
        // the Facebook and Unity adapters use.
        return adHelper.getPlacementId();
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
        return new BannerSize(AdFormat.REWARDED);
    }
    
    @Override
    public ViewGroup getViewGroup() {
        // Returns null when the wrapped ad is not a ViewGroup, including when it is null.
        return adWrapper.getAd() instanceof ViewGroup ? (ViewGroup) adWrapper.getAd() : null;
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
