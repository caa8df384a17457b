package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Vungle interstitials when shown, through the WebView of the current activity.
 */
public class VungleInterstitialSession extends ShownAdVerifier {

    public VungleInterstitialConfig config;

    public VungleInterstitialSession(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.VUNGLE, AdFormat.INTERSTITIAL);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new VungleInterstitialAdapter(ad, adInfo, config);
    }

    public final void loadConfig() {
        config = (VungleInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.VUNGLE, AdFormat.INTERSTITIAL);
    }
}
