/*
 * Serves a Vungle rewarded ad's metadata through the view-holder interface, looking most values up
 * with a VungleAdTracker against the holder's current activity and taking the rest from AdInfo.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class RewardedAdapter extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final VungleAdTracker bannerHelper;
    public final AdInfo adSdkContainer;


    public RewardedAdapter(Object container, AdInfo adSdkContainer, VungleRewardedConfig rewardedConfig) {
        setViewRef(new WeakReference<>(container));
        this.adSdkContainer = adSdkContainer;
        // The tracker is built last because getPlacementId reads adSdkContainer, which has to be
        // assigned by then.
        bannerHelper = new VungleAdTracker(rewardedConfig, adSdkContainer.getSdk(), AdFormat.REWARDED, getPlacementId());
    }

    @Override
    public void pause() {
        // Pausing releases the tracker, while reset clears it along with AdInfo's data.
        bannerHelper.release();
    }

    @Override
    public void reset() {
        super.reset();
        bannerHelper.clear();
        adSdkContainer.clearData();
    }

    @Override
    public void load(Object container) {

        // With no activity, no search starts; the tracker is given only a weak reference to the
        // activity.
        if (getActivity() == null) {
            return;
        }
        bannerHelper.findAdvertisement(new WeakReference<>(getActivity()));

    }

    @Override
    public String getCreativeId(Object callerRef) {
        return bannerHelper.getCreativeId(getActivity());
    }

    @Override
    public AdPayload getAdPayload() {
        return bannerHelper;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.VUNGLE;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return bannerHelper.getAdId(getActivity());
    }

    @Override
    public String getAdUnitId() {
        String marketId = bannerHelper.getMarketId(getActivity());
        // A market id from the tracker wins; only when it is null does AdInfo's unit id stand in.
        return marketId == null ? adSdkContainer.getUnitId() : marketId;
    }

    @Override
    public Double getPrice() {
        return bannerHelper.getTtDownload(getActivity());
    }

    @Override
    public String getResponseId() {
        return adSdkContainer.getResponseId();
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
    public AdSdk getAdSdk() {
        return adSdkContainer.getSdk();
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.REWARDED_AD_JSON;
    }

    public final String getPlacementId() {
        // The key extracted from AdInfo's bundle with "placementID" is then used to read a string
        // extra from AdInfo.
        String placementKey = AppLovinAdHelper.Companion.extractPlacementKey(adSdkContainer.getBundle(), "placementID");
        return adSdkContainer.getStringExtra(placementKey);
    }
}
