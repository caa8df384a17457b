package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Native InMobi adapter whose values come from a BannerHelper built with the InMobi native config.
 * Several members return null or do nothing for this format.
 */
public class NativeInMobiAdapter implements RewardedAdWrapper {

    public final BannerHelper nativeTracker;
    public final AdInfo adWrapper;

    public NativeInMobiAdapter(Object ad, AdInfo adWrapper) {
        this.adWrapper = adWrapper;
        this.nativeTracker = new BannerHelper((NativeAdapter) AdapterRegistry.getInstance().getAdapter(AdSdk.INMOBI, AdFormat.NATIVE), adWrapper.getSdk(), AdFormat.NATIVE);
    }

    @Override
    public void startTracking(Object adObject) {
        this.nativeTracker.track(new WeakReference<>(adObject));
    }

    @Override
    public String getTrackedId(Object adObject) {
        // The argument is ignored. The ID comes from the last tracking run.
        return this.nativeTracker.getAdId();
    }

    @Override
    public AdHolder2 getTracker() {
        return this.nativeTracker;
    }

    @Override
    public AdSdk getSdk() {
        // Always INMOBI, while getAdSdk reports the SDK stored in the ad info.
        return AdSdk.INMOBI;
    }

    @Override
    public AdRequest2 getAdType() {
        return AdRequest2.NATIVE_AD;
    }

    @Override
    public void attachActivity(Activity activity) {

    }

    @Override
    public String getTitle() {
        return this.nativeTracker.getTitle();
    }

    @Override
    public String getBody() {
        return this.nativeTracker.getBody();
    }

    @Override
    public String getAdUnitId() {
        return this.adWrapper.getUnitId();
    }

    @Override
    public String getCta() {
        return this.adWrapper.getResponseId();
    }

    @Override
    public Double getStarRating() {
        return null;
    }

    @Override
    public Object getAdView() {
        return null;
    }

    @Override
    public AdSdk getAdSdk() {
        return adWrapper.getSdk();
    }

    @Override
    public ViewGroup getAdContainer() {
        return null;
    }

    @Override
    public String getAdSubtitle() {
        return null;
    }

    @Override
    public AdLayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public void clearTracking() {

    }

    @Override
    public void stopTracking() {
        // Stopping clears both the tracker and the ad info. resumeTracking only refreshes the
        // tracker.
        this.nativeTracker.clear();
        this.adWrapper.clearData();
    }

    @Override
    public void resumeTracking() {
        this.nativeTracker.refresh();
    }
}
