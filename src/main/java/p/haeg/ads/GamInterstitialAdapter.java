package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies GAM interstitials when shown.
 */
public class GamInterstitialAdapter extends ShownAdVerifier {

    public GamInterstitialConfig config;

    public GamInterstitialAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.GAM, AdFormat.INTERSTITIAL);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new InterstitialAdWrapper(ad, adInfo, config);
    }

    public final void loadConfig() {
        config = (GamInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.GAM, AdFormat.INTERSTITIAL);
    }
}
