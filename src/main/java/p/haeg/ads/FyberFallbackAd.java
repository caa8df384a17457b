package p.haeg.ads;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Fyber fullscreen ad that is not a video. Its data comes from the already loaded
 * FyberFullscreenAd.
 */
public class FyberFallbackAd extends BaseAdAdapter {

    public final FyberFullscreenAd adParams;

    public FyberFallbackAd(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, FyberFullscreenAd adParams, Object object) {
        super(reporter, listener, timeout, adInfo, object, AdFormat.INTERSTITIAL);
        // adParams is set before handleAd, so the adapter built in attachAd receives it.
        this.adParams = adParams;
        handleAd(object, adInfo);
    }

    @Override
    public void attachAd(Object object, AdInfo adInfo) {
        adapter = new FyberInterstitialAdData(object, adInfo, adParams);
    }

    @Override
    public void detach(Object ad) {
        // The current activity is passed even when it is null.
        adapter.setActivity(ReflectionUtils.getCurrentActivity());
    }
}
