/*
 * Banner adapter for Mintegral that holds the ad by weak reference and delegates content, ids and
 * payload to a MintegralCampaignAd built from the banner config. The activity and start callbacks
 * do nothing, pause releases the tracker, and reset tears down the view listener, reference,
 * tracker and AdInfo.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class MintegralBannerWrapper implements AdAdapter {
    public final WeakReference<Object> adRef;
    public final MintegralCampaignAd bannerTracker;
    public final AdInfo adInfo;

    public MintegralBannerWrapper(Object ad, AdInfo adInfo, MintegralBannerConfig cachedConf) {
        this.adRef = new WeakReference<>(ad);
        this.adInfo = adInfo;
        this.bannerTracker = new MintegralCampaignAd(cachedConf, adInfo.getSdk(), AdFormat.BANNER);
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void markStarted() {
    }

    @Override
    public void load(Object ad) {
        // Gives the tracker its own weak reference to the ad passed in, which may not be the
        // object held in adRef.
        bannerTracker.load(new WeakReference<>(ad));
    }

    @Override
    public void pause() {
        bannerTracker.release();
    }

    @Override
    public AdPayload getAdPayload() {
        return bannerTracker;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.MINTEGRAL;
    }

    @Override
    public String getContent() {
        return bannerTracker.getAdHtml();
    }

    @Override
    public String getImpressionId() {
        return bannerTracker.getRequestId();
    }

    @Override
    public String getAdUnitId() {
        return bannerTracker.getPlacementId();
    }

    @Override
    public Double getPrice() {
        // Always reports 0.0 rather than null.
        return 0.0;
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
        // Reads the ad from adInfo, not adRef, and returns null for anything that is not a
        // ViewGroup.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void reset() {
        // The hierarchy listener is cleared before adRef.clear(); after that, get() returns null
        // and the view can no longer be reached.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
        }
        adRef.clear();
        bannerTracker.clear();
        adInfo.clearData();
    }

    @Override
    public String getCreativeId(Object o) {
        // Prefers adInfo's config when getConfigIfSameSdk returns a non-empty value for the stored
        // sdk and the fixed MINTEGRAL sdk; otherwise uses the tracker's creative id.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getAdSdk(), getSdk())) ? adInfo.getConfigIfSameSdk(getAdSdk(), getSdk()) : bannerTracker.getCreativeId();
    }
}
