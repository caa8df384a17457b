package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Mintegral banner. Both the ad and the tracker's view are held weakly, so the wrapper does not
 * keep the banner alive.
 */
public class MintegralBannerWrapper implements AdAdapter {
    public final WeakReference<Object> adRef;
    public final MintegralCampaignAd bannerTracker;
    public final AdInfo adInfo;

    public MintegralBannerWrapper(Object ad, AdInfo adInfo, BannerConfig4 cachedConf) {
        this.adRef = new WeakReference<>(ad);
        this.adInfo = adInfo;
        this.bannerTracker = new MintegralCampaignAd(cachedConf, adInfo.getSdk(), AdFormat.BANNER);
    }

    @Override
    public void onActivityAttached(Activity activity) {
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void attachAd(Object ad) {
        bannerTracker.setViewRef(new WeakReference<>(ad));
    }

    @Override
    public void doOnAdDestroyed() {
        bannerTracker.release();
    }

    @Override
    public AdPayload getTracker() {
        return bannerTracker;
    }

    @Override
    public AdSdk getAdSdk() {
        return AdSdk.MINTEGRAL;
    }

    @Override
    public String getCreativeId() {
        // Returns the tracker's ad HTML.
        return bannerTracker.getAdHtml();
    }

    @Override
    public String getNetworkName() {
        // Returns the tracker's request id.
        return bannerTracker.getRequestId();
    }

    @Override
    public String getAdUnitId() {
        return bannerTracker.getPlacementId();
    }

    @Override
    public Double getPrice() {
        // The price is always 0.0.
        return 0.0;
    }

    @Override
    public Object getAdObject() {
        return adRef.get();
    }

    @Override
    public String getPlacement() {
        return adInfo.getResponseId();
    }

    @Override
    public ViewGroup getContainerView() {
        // Returns null when the ad is not a ViewGroup.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public AdLayoutParams createAdFormat() {
        return new AdLayoutParams(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdkInfo() {
        return adInfo.getSdk();
    }

    @Override
    public void clearAd() {
        // The hierarchy listener is removed before the reference is cleared, because the view
        // cannot be reached afterwards.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
        }
        adRef.clear();
        bannerTracker.clear();
        adInfo.clearData();
    }

    @Override
    public String getAdValue(Object o) {
        // A non-empty config from adInfo for the same SDK takes precedence. Otherwise the
        // tracker's creative id is used.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getAdSdkInfo(), getAdSdk())) ? adInfo.getConfigIfSameSdk(getAdSdkInfo(), getAdSdk()) : bannerTracker.getCreativeId();
    }
}
