/*
 * Adapts a Mintegral rewarded ad to ExtendedAdAdapter. The ad object is stored through
 * ActivityAwareViewHolder's weak view reference, and ad data comes from a MintegralCampaignAd
 * helper built for adInfo's SDK and the REWARDED format. load feeds the view root to the helper,
 * which then supplies HTML content, the request id used as impression id, the placement id and the
 * fallback creative id. pause releases the helper, and reset clears the base state, the helper and
 * adInfo in that order.
 */
package p.haeg.ads;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class MintegralRewardedWrapper extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    public final AdInfo adInfo;
    public final MintegralCampaignAd rewardHelper;


    public MintegralRewardedWrapper(Object adRef, AdInfo adInfo, MintegralRewardedConfig rewardConfig) {
        setViewRef(new WeakReference<>(adRef));
        this.adInfo = adInfo;
        this.rewardHelper = new MintegralCampaignAd(rewardConfig, adInfo.getSdk(), AdFormat.REWARDED);
    }

    @Override
    public void load(Object viewRoot) {
        rewardHelper.load(new WeakReference<>(viewRoot));
    }

    @Override
    public void pause() {
        // Only the helper is released here; the view reference and adInfo are kept until reset().
        rewardHelper.release();
    }

    @Override
    public AdPayload getAdPayload() {
        return rewardHelper;
    }

    @Override
    public com.mibefen.sdk.engine.AdSdk getSdk() {
        return AdSdk.MINTEGRAL;
    }

    @Override
    public String getContent() {
        return rewardHelper.getAdHtml();
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.REWARDED_AD_JSON;
    }

    @Override
    public String getMediationId() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public String getImpressionId() {
        // The helper's request id serves as the impression id.
        return rewardHelper.getRequestId();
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
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Reads the ad held by adInfo and gives null when it is not a ViewGroup.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public com.mibefen.sdk.engine.AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void reset() {
        super.reset();
        rewardHelper.clear();
        adInfo.clearData();
    }

    @Override
    public String getCreativeId(Object viewRoot) {
        // Prefers adInfo's non-empty config value for the two SDKs and otherwise uses the creative
        // id found by the helper.
        return !TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getAdSdk(), getSdk())) ? adInfo.getConfigIfSameSdk(getAdSdk(), getSdk()) : rewardHelper.getCreativeId();
    }

}
