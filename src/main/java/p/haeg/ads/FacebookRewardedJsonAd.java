/*
 * Rewarded-ad adapter whose data comes from a RewardedAdTracker built for the ad info's SDK: load
 * gives the tracker a view, and the creative id and mediation id are read back from it. Impression
 * id and content are always null, and the price is always 0.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FacebookRewardedJsonAd extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final AdInfo adInfo;
    public final RewardedAdTracker bridge;

    public FacebookRewardedJsonAd(Object view, AdInfo adInfo) {
        setViewRef(new WeakReference<>(view));
        this.adInfo = adInfo;
        this.bridge = new RewardedAdTracker(adInfo.getSdk());
    }

    @Override
    public void load(Object view) {
        // Uses the view passed in here, not the one held since construction.
        bridge.loadData(new WeakReference<>(view));
    }

    @Override
    public String getCreativeId(Object view) {
        return bridge.getCreativeType();
    }

    @Override
    public AdPayload getAdPayload() {
        return bridge;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.FACEBOOK;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.REWARDED_AD_JSON;
    }

    @Override
    public String getMediationId() {
        return bridge.getRequestId();
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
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
    public String getImpressionId() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the tracker and the ad info after the holder, so a later load starts from empty
        // data.
        bridge.clearData();
        adInfo.clearData();
    }
    @Override
    public void pause() {
        bridge.refreshAdapter();
    }
}
