/*
 * Handles a Fyber rewarded ad within the shared base adapter flow. The constructor stores the
 * request options and looks up the registered Fyber rewarded adapter before handleAd runs.
 * attachAd builds a FyberRewardedWrapper with those options, and detach points the wrapper at
 * Fyber's fullscreen activity when that activity is in front.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity;

public class FyberRewardedAd2 extends BaseAdAdapter {
    
    public FyberAdapter fyberAd;
    public final FyberAdRequest adOptions;
    
    public FyberRewardedAd2(AdContext parent, AHListener listener, AdConfig baseConfig, AdInfo adInfo, FyberAdRequest adOptions, Object object) {
        super(parent, listener, baseConfig, adInfo, object, AdFormat.REWARDED);
        this.adOptions = adOptions;
        loadFyberAd();
        handleAd(object, adInfo);
    }
    
    @Override
    public void attachAd(Object object, AdInfo adInfo) {
        adapter = new FyberRewardedWrapper(object, adInfo, adOptions);
    }
    
    @Override
    public void detach(Object object) {
        // The class-presence check stops detach before the instanceof test below, which needs the
        // Fyber activity class to be loadable at runtime.
        if (!MainThread.isClassPresent("com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity")) {
            return;
        }
        Activity currentActivity = ReflectionUtils.getCurrentActivity();
        // The wrapper's ad object is replaced only when the current activity is Fyber's fullscreen
        // ad activity.
        if (currentActivity instanceof InneractiveFullscreenAdActivity) {
            adapter.setAdObject(currentActivity);
        }
    }
    
    public final void loadFyberAd() {
        fyberAd = (FyberAdapter) AdapterRegistry.getInstance().getAdapter(AdSdk.FYBER, AdFormat.REWARDED);
    }
}
