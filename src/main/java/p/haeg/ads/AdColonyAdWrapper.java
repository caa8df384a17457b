/*
 * Adapts one AdColony ad to the AdAdapter interface, holding the ad and its view only through weak
 * references. Most getters delegate to an AdColonyBannerTracker built from the AdInfo's SDK, while
 * the response id, ad SDK and view group come from the AdInfo itself. load is the step that hands
 * adRef to the tracker, and pause asks the tracker to reload its configuration.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;

import java.lang.ref.WeakReference;

public class AdColonyAdWrapper implements AdAdapter {
    public final AdColonyBannerTracker private_data;
    public final AdInfo adData;
    public WeakReference<Object> adRef = null;
    public WeakReference<ViewGroup> viewRef = null;

    public AdColonyAdWrapper(Object adObject, ViewGroup viewRef, AdInfo adData) {
        this.adRef = new WeakReference<>(adObject);
        this.viewRef = new WeakReference<>(viewRef);
        this.adData = adData;
        this.private_data = new AdColonyBannerTracker(adData.getSdk());
    }

    @Override
    public void load(Object ad) {
        private_data.trackView(adRef);
    }

    @Override
    public String getCreativeId(Object ad) {
        // A non-empty value from AdInfo wins, and a null or empty one falls back to the tracker's
        // raw creative id. The ad argument is not used.
        return !TextUtils.isEmpty(adData.getConfigIfSameSdk(getAdSdk(), getSdk())) ? adData.getConfigIfSameSdk(getAdSdk(), getSdk()) : this.private_data.getRawCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return private_data;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.ADCOLONY;
    }

    @Override
    public String getContent() {
        return private_data.getUrl();
    }

    @Override
    public String getImpressionId() {
        return private_data.getAdSessionId();
    }

    @Override
    public String getAdUnitId() {
        return private_data.getZoneId();
    }

    @Override
    public Double getPrice() {
        return private_data.getServeTime();
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public String getResponseId() {
        return adData.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Reads the ad stored in AdInfo rather than viewRef, and returns null when that ad is not
        // a ViewGroup.
        return (adData.getAd() instanceof ViewGroup) ? (ViewGroup) adData.getAd() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return private_data.createDefaultInfo();
    }

    @Override
    public AdSdk getAdSdk() {
        return adData.getSdk();
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void reset() {
        // Only the weak reference and AdInfo are cleared; no call is made on the tracker.
        adRef.clear();
        adData.clearData();
    }

    @Override
    public void pause() {
        private_data.reloadConfig();
    }


    @Override
    public void markStarted() {

    }
}
