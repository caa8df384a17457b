package p.haeg.ads;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Mintegral rewarded adapter. The view ref is held by the base class, and ad data comes from
 * MintegralCampaignAd loaded from the view root.
 */
public class MintegralRewardedWrapper extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    public final AdInfo adInfo;
    public final MintegralCampaignAd rewardHelper;


    public MintegralRewardedWrapper(Object adRef, AdInfo adInfo, RewardedConfig3 rewardConfig) {
        setViewRef(new WeakReference<>(adRef));
        this.adInfo = adInfo;
        this.rewardHelper = new MintegralCampaignAd(rewardConfig, adInfo.getSdk(), AdFormat.REWARDED);
    }

    @Override
    public void attachView(Object viewRoot) {
        rewardHelper.load(new WeakReference<>(viewRoot));
    }

    @Override
    public void onPause() {
        rewardHelper.release();
    }

    @Override
    public AdPayload getBannerHelper() {
        return rewardHelper;
    }

    @Override
    public com.mibefen.sdk.engine.AdSdk getAdSdk() {
        return AdSdk.MINTEGRAL;
    }

    @Override
    public String getAdNetwork() {
        return rewardHelper.getContent();
    }

    @Override
    public AdTemplateType getRewardType() {
        // Always reports the rewarded JSON template. getEventId is always null.
        return AdTemplateType.REWARDED_AD_JSON;
    }

    @Override
    public String getEventId() {
        return null;
    }

    @Override
    public BannerSize getAdFormat() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public String getCreativeId() {
        return rewardHelper.getImpressionId();
    }

    @Override
    public String getAdUnitId() {
        return rewardHelper.getPlacementId();
    }

    @Override
    public Double getPrice() {
        return 0d;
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
    public com.mibefen.sdk.engine.AdSdk getSdkType() {
        return adInfo.getSdk();
    }

    @Override
    public void destroy() {
        // Base teardown runs first, then the helper and adInfo are cleared.
        super.destroy();
        rewardHelper.clear();
        adInfo.clearData();
    }

    @Override
    public String getAdSource(Object viewRoot) {
        // Prefers adInfo's config value when it is non-empty for the same SDK, otherwise the
        // helper's creative id.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getSdkType(), getAdSdk())) ? adInfo.getConfigIfSameSdk(getSdkType(), getAdSdk()) : rewardHelper.getCreativeId();
    }

}
