/*
 * Adapts a Bellalin banner view to the AdAdapter interface, holding the view through a weak
 * reference so the wrapper does not keep it alive. Unit id, response id, SDK and the ViewGroup
 * come from adInfo. load, setActivity, pause and markStarted do nothing, and payload, content,
 * impression id, size and price are null.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;

import java.lang.ref.WeakReference;

/**
 * Bellalin adapter backed only by adInfo. attachView does nothing, and the network, creative id,
 * format, price and banner helper are null.
 */
public class BellalinBannerWrapper implements AdAdapter {

    public final WeakReference<Object> adRef;
    public final AdInfo adInfo;
    public final BellalinBannerConfig bannerHelper;

    public BellalinBannerWrapper(Object viewRoot, AdInfo adInfo, BellalinBannerConfig biddingConfig) {

        this.adRef = new WeakReference<>(viewRoot);
        this.adInfo = adInfo;
        this.bannerHelper = biddingConfig;
    }

    @Override
    public void reset() {

        // The hierarchy listener is removed and the reference cleared only while the view is alive
        // and is a ViewGroup; adInfo is cleared in every case.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
            adRef.clear();
        }
        adInfo.clearData();
    }

    @Override
    public void load(Object viewRoot) {

    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Override
    public com.mibefen.sdk.engine.AdSdk getSdk() {
        // Always BELLALIN, whereas getAdSdk reports adInfo's SDK; getCreativeId passes both to
        // getConfigIfSameSdk.
        return AdSdk.BELLALIN;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public BannerSize getBannerSize() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Reads the ad held by adInfo, not the weakly held view, and gives null when that ad is
        // not a ViewGroup.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public String getCreativeId(Object viewRoot) {
        // A null or empty config value becomes null, so there is no fallback creative id here.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getAdSdk(), getSdk())) ? adInfo.getConfigIfSameSdk(getAdSdk(), getSdk()) : null;
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void markStarted() {

    }
}
