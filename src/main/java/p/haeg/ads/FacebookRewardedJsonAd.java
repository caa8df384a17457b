package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FacebookRewardedJsonAd extends BaseRewardedWrapper implements RewardedAdWrapper {

    public final AdInfo adInfo;
    public final RewardedAdTracker bridge;

    public FacebookRewardedJsonAd(Object view, AdInfo adInfo) {
        setViewRef(new WeakReference<>(view));
        this.adInfo = adInfo;
        // A tracker is created per wrapper from the ad's SDK and cleared in destroy.
        this.bridge = new RewardedAdTracker(adInfo.getSdk());
    }

    @Override
    public void updateAdReference(Object view) {
        // Every update reloads the tracker from the given view, whatever its type.
        bridge.loadData(new WeakReference<>(view));
    }

    @Override
    public String resolveAdId(Object view) {
        // Returns the creative type, while getCreativeId returns the creative id.
        return bridge.getCreativeType();
    }

    @Override
    public AdHolder2 getAdapter() {
        return bridge;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.FACEBOOK;
    }

    @Override
    public AdRequest2 getAdType() {
        return AdRequest2.REWARDED_AD_JSON;
    }

    @Override
    public String getCreativeId() {
        return bridge.getCreativeId();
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
    public String getAdSource() {
        return adInfo.getResponseId();
    }

    @Override
    public String getRequestId() {
        return null;
    }

    @Override
    public AdLayoutParams getFormatInfo() {
        return new AdLayoutParams(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public String getMediationValue() {
        return null;
    }

    @Override
    public void destroy() {
        // The base teardown runs before the tracker and ad info are cleared.
        super.destroy();
        bridge.clearData();
        adInfo.clearData();
    }
    @Override
    public void onPause() {
        // Pausing refreshes the tracker rather than releasing it.
        bridge.refreshAdapter();
    }
}
