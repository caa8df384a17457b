package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class UnityRewardedAd2 extends ActivityAwareViewHolder {
    public final UnityRewardedTracker adapter;
    public final AdInfo adInfo;

    public UnityRewardedAd2(Object adObject, AdInfo adInfo) {
        // The ad is held only weakly by the base class.
        super.setViewRef(new WeakReference<>(adObject));
        this.adInfo = adInfo;
        adapter = new UnityRewardedTracker(adInfo.getSdk());
    }

    @Override
    public void setAdObject(Object ad) {
        // The argument is ignored; the reference stored at construction is used instead.
        adapter.loadFromReference(getViewRef());
    }

    @Override
    public String resolveTitle(Object viewRef) {
        // Reloads from the given object, replacing what setAdObject loaded, before reading the id.
        adapter.loadFromReference(new WeakReference<>(viewRef));
        return adapter.getExtractedId();
    }


    @Override
    public AdPayload getNativeManager() {
        return adapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.UNITY;
    }

    @Override
    public String getAdTitle() {
        return adapter.fetchPlacement(getAd());
    }

    @Override
    public String getAdBody() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return this.adInfo.getUnitId();
    }

    @Override
    public Double getPrice() {
        return 0.0;
    }

    @Override
    public String getPlacementId() {
        return this.adInfo.getResponseId();
    }

    @Override
    public BannerSize getBannerInfo() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getInstanceSdk() {
        return this.adInfo.getSdk();
    }

    @Override
    public void clear() {
        // Base state is cleared first, then the tracker, then the AdInfo.
        super.clear();
        adapter.reset();
        adInfo.clearData();
    }

    @Override
    public void release() {
        // Only refreshes the tracker; AdInfo is left intact.
        adapter.refreshUnityAd();
    }

}
