/*
 * Adapter for a rewarded ad that keeps the ad in the inherited view reference and hands extraction
 * to a tracker built from the AdInfo's SDK. load reads from the stored reference, while
 * getCreativeId reloads the tracker from the object it is given before reading the extracted id.
 * reset clears the inherited state, the tracker and the shared AdInfo, and pause refreshes the
 * tracker.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class UnityRewardedAdData extends ActivityAwareViewHolder {
    public final UnityRewardedTracker adapter;
    public final AdInfo adInfo;

    public UnityRewardedAdData(Object adObject, AdInfo adInfo) {
        super.setViewRef(new WeakReference<>(adObject));
        this.adInfo = adInfo;
        adapter = new UnityRewardedTracker(adInfo.getSdk());
    }

    @Override
    public void load(Object ad) {
        adapter.loadFromReference(getViewRef());
    }

    @Override
    public String getCreativeId(Object viewRef) {
        // Reloading here ties the id to the passed object rather than to the one stored at
        // construction.
        adapter.loadFromReference(new WeakReference<>(viewRef));
        return adapter.getExtractedId();
    }


    @Override
    public AdPayload getAdPayload() {
        return adapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.UNITY;
    }

    @Override
    public String getContent() {
        return adapter.fetchPlacement(getView());
    }

    @Override
    public String getImpressionId() {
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
    public String getResponseId() {
        return this.adInfo.getResponseId();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getAdSdk() {
        return this.adInfo.getSdk();
    }

    @Override
    public void reset() {
        super.reset();
        adapter.reset();
        adInfo.clearData();
    }

    @Override
    public void pause() {
        adapter.refreshUnityAd();
    }

}
