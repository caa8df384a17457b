/*
 * Adapts an InMobi banner to AdAdapter, holding the banner through a weak reference and delegating
 * ad data to an AdMetadata built from the banner config for adInfo's SDK and the BANNER format.
 * load passes the view root to that helper, and content, impression id, placement id and the
 * fallback creative id are read back from it. These values therefore depend on load having run.
 * Size is always the BANNER format size and price is always 0.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class InMobiBannerWrapper implements AdAdapter {

    public final WeakReference<Object> adRef;
    public final AdInfo adInfo;
    public final AdMetadata bannerHelper;

    public InMobiBannerWrapper(Object ad, AdInfo adInfo, BannerConfig bannerConfig) {
        this.adRef = new WeakReference<>(ad);
        this.adInfo = adInfo;
        // The helper is built for adInfo's SDK, which may differ from the INMOBI value that getSdk
        // returns.
        this.bannerHelper = new AdMetadata(bannerConfig, adInfo.getSdk(), AdFormat.BANNER);

    }

    @Override
    public void load(Object viewRoot) {
        bannerHelper.load(new WeakReference<>(viewRoot));
    }

    @Override
    public AdPayload getAdPayload() {
        return bannerHelper;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.INMOBI;
    }

    @Override
    public String getContent() {
        return bannerHelper.getContent();
    }

    @Override
    public String getImpressionId() {
        return bannerHelper.getImpressionId();
    }

    @Override
    public String getAdUnitId() {
        return bannerHelper.getPlacementId();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public Double getPrice() {
        return 0d;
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
        // Reads the ad held by adInfo, not the weakly held banner, and gives null when that ad is
        // not a ViewGroup.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public String getCreativeId(Object viewRoot) {
        // Prefers adInfo's non-empty config value for the two SDKs and otherwise falls back to the
        // creative id found by the helper.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getAdSdk(), getSdk())) ? adInfo.getConfigIfSameSdk(getAdSdk(), getSdk()) : bannerHelper.getCreativeId();
    }

    @Override
    public void reset() {
        // Only a live ViewGroup has its listener removed, but the reference, the helper and adInfo
        // are cleared in every case.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
        }
        adRef.clear();
        bannerHelper.clear();
        adInfo.clearData();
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
