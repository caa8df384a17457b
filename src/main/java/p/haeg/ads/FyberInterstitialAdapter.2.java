/*
 * Interstitial adapter for Fyber that takes no AdQualityTimeout. It keeps the FyberFullscreenAd
 * parameters for building its FyberInterstitialAdData, and on detach gives that data the current
 * activity.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class FyberInterstitialAdapter extends BaseAdAdapter {
    public final FyberFullscreenAd adParams;
    public FyberInterstitialConfig fyberAdapter;

    public FyberInterstitialAdapter(AdVerificationReporter adVerificationReporter, AHListener autoreportListener, AdInfo adInfo, FyberFullscreenAd initParams, Object object) {
        super(adVerificationReporter, autoreportListener, null, adInfo, object, AdFormat.INTERSTITIAL);
        // Assigned before handleAd because initAdapter reads adParams; a call that reached
        // initAdapter earlier would pass null.
        adParams = initParams;
        loadFyberAdapter();
        handleAd(object, adInfo);
    }

    @Override
    public void initAdapter(Object object, AdInfo adInfo) {
        adapter = new FyberInterstitialAdData(object, adInfo, adParams);
    }

    @Override
    public void detach(Object ad) {
        adapter.onActivityAttached(ReflectionUtils.getCurrentActivity());
    }

    public final void loadFyberAdapter() {
        // The cast throws ClassCastException if the manager holds another config type for this
        // key; a null result stays null.
        fyberAdapter = (FyberInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.FYBER, AdFormat.INTERSTITIAL);
    }

}
