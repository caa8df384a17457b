package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity;

/**
 * Fyber rewarded video (VAST) ad. The ad data comes from the already loaded FyberFullscreenAd.
 */
public class FyberRewardedAdapter extends BaseAdAdapter {

    public final FyberFullscreenAd adOptions;

    public FyberRewardedAdapter(AdVerificationReporter parent, AHListener listener, AdInfo adInfo, FyberFullscreenAd adOptions, Object object) {
        this(parent, listener, null, adInfo, adOptions, object);
    }

    public FyberRewardedAdapter(AdVerificationReporter parent, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, FyberFullscreenAd adOptions, Object object) {
        super(parent, listener, timeout, adInfo, object, AdFormat.REWARDED);
        // adOptions is set before handleAd, because attachAd reads it.
        this.adOptions = adOptions;
        handleAd(object, adInfo);
    }

    @Override
    public void attachAd(Object object, AdInfo adInfo) {
        adapter = new FyberRewardedAdData(object, adInfo, adOptions);
    }

    @Override
    public void detach(Object object) {
        if (!AppUtils.isClassPresent("com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity")) {
            return;
        }
        Activity currentActivity = ReflectionUtils.getCurrentActivity();
        // Only the Fyber fullscreen activity is handed over as the ad object.
        if (currentActivity instanceof InneractiveFullscreenAdActivity) {
            adapter.load(currentActivity);
        }
    }
}
