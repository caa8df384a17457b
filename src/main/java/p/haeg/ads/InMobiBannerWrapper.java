package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * InMobi banner adapter. Ad details come from AdMetadata, which loads from the view root passed to
 * attachView.
 */
public class InMobiBannerWrapper implements AdAdapter {

    public final WeakReference<Object> adRef;
    public final AdInfo adInfo;
    public final AdMetadata bannerHelper;

    public InMobiBannerWrapper(Object ad, AdInfo adInfo, BannerConfig bannerConfig) {
        this.adRef = new WeakReference<>(ad);
        this.adInfo = adInfo;
        this.bannerHelper = new AdMetadata(bannerConfig, adInfo.getSdk(), AdFormat.BANNER);

    }

    @Override
    public void attachView(Object viewRoot) {
        bannerHelper.load(new WeakReference<>(viewRoot));
    }

    @Override
    public AdPayload getBannerHelper() {
        return bannerHelper;
    }

    @Override
    public AdSdk getAdSdk() {
        return AdSdk.INMOBI;
    }

    @Override
    public String getAdNetwork() {
        return bannerHelper.getContent();
    }

    @Override
    public String getCreativeId() {
        return bannerHelper.getImpressionId();
    }

    @Override
    public String getAdUnitId() {
        return bannerHelper.getPlacementId();
    }

    @Override
    public BannerSize getAdFormat() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public Double getPrice() {
        // Always 0; no price is read.
        return 0d;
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
        // Prefers adInfo's config value when it is non-empty for the same SDK, otherwise the
        // metadata's creative id.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getSdkType(), getAdSdk())) ? adInfo.getConfigIfSameSdk(getSdkType(), getAdSdk()) : bannerHelper.getCreativeId();
    }

    @Override
    public void destroy() {
        // Only a ViewGroup has its hierarchy listener removed. The ref, metadata and adInfo are
        // cleared in every case.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
        }
        adRef.clear();
        bannerHelper.clear();
        adInfo.clearData();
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
