/*
 * Adapts an ad object to the AdAdapter interface for the AppLovin SDK. It holds the ad weakly and
 * passes loading, release, impression-id and creative-id queries to an AdPayloadHolder built from
 * the banner config and the ad config's SDK. reset detaches the view's hierarchy listener, drops
 * the reference, and clears both the holder and the config data, so getView and getViewGroup
 * return null afterwards.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AppLovinAdWrapper implements AdAdapter {

    /**
     * Weak, so the wrapper does not keep the ad alive; every getter that reads it returns null
     * once the ad is collected or reset has run.
     */
    public final WeakReference<Object> adRef;
    public final AdInfo adConfig;
    public final AdPayloadHolder adapterHelper;

    public AppLovinAdWrapper(Object ad, AdInfo adConfig, AppLovinBannerConfig adNetworkConfigs) {
        this.adRef = new WeakReference<>(ad);
        this.adConfig = adConfig;
        this.adapterHelper = new AdPayloadHolder(adNetworkConfigs, adConfig.getSdk());
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void load(Object banner) {
        // The banner gets its own weak reference, separate from adRef.
        adapterHelper.loadAd(new WeakReference<Object>(banner));
    }

    @Override
    public void pause() {
        adapterHelper.release();
    }

    @Override
    public AdPayload getAdPayload() {
        return adapterHelper;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.APPLOVIN;
    }

    @Override
    public String getImpressionId() {
        // WebAdController.checkTag treats a non-empty value here as a cached tag and skips asking
        // the page for one.
        return adapterHelper.getHtml();
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return adConfig.getUnitId();
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public String getResponseId() {
        return adConfig.getResponseId();
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public ViewGroup getViewGroup() {
        final Object adObject = adRef.get();
        // Returns null when the ad is gone or is not a ViewGroup.
        return adObject instanceof ViewGroup ? (ViewGroup) adObject : null;
    }

    @Override
    public BannerSize getBannerSize() {
        // Always reports the standard banner size, whatever the loaded ad is.
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adConfig.getSdk();
    }

    @Override
    public void markStarted() {

    }

    @Override
    public void reset() {
        // The listener is removed while the view is still reachable; after adRef.clear() the view
        // can no longer be found.
        if (this.adRef.get() != null && this.adRef.get() instanceof ViewGroup) {
            ((ViewGroup) this.adRef.get()).setOnHierarchyChangeListener(null);
        }
        this.adRef.clear();
        this.adapterHelper.clear();
        adConfig.clearData();
    }

    @Override
    public String getCreativeId(Object adViewWebWrapper) {
        // The argument is ignored; the creative id comes from the payload holder.
        return adapterHelper.getAdId();
    }
}
