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
    public final AdNetworkConfig2 bannerHelper;

    public BellalinBannerWrapper(Object viewRoot, AdInfo adInfo, AdNetworkConfig2 biddingConfig) {

        this.adRef = new WeakReference<>(viewRoot);
        this.adInfo = adInfo;
        this.bannerHelper = biddingConfig;
    }

    @Override
    public void destroy() {

        // The ref is cleared only when it held a ViewGroup. adInfo is cleared in every case.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
            adRef.clear();
        }
        adInfo.clearData();
    }

    @Override
    public void attachView(Object viewRoot) {

    }

    @Override
    public AdPayload getBannerHelper() {
        return null;
    }

    @Override
    public com.mibefen.sdk.engine.AdSdk getAdSdk() {
        return AdSdk.BELLALIN;
    }

    @Override
    public String getAdNetwork() {
        return null;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public BannerSize getAdFormat() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public Object getAdView() {
        return adRef.get();
    }

    @Override
    public String getAdTypeName() {
        return adInfo.getResponseId();
    }

    @Override
    public ViewGroup getAdContainer() {
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public AdSdk getSdkType() {
        return adInfo.getSdk();
    }

    @Override
    public String getAdSource(Object viewRoot) {
        // Returns adInfo's config for the same SDK when it is non-empty, otherwise null.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getSdkType(), getAdSdk())) ? adInfo.getConfigIfSameSdk(getSdkType(), getAdSdk()) : null;
    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onClose() {

    }
}
