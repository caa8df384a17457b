/*
 * Verifies InMobi interstitials once they are shown. The constructor fetches the InMobi
 * interstitial config first, then binds the ad, which builds an InMobiInterstitialWrapper holding
 * that config.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies InMobi interstitials when shown.
 */
public class InMobiInterstitialVerifier extends ShownAdVerifier {

    /**
     * Typed as ConfigHolder, so an InMobiInterstitialConfig, which extends it, is accepted here.
     */
    public ConfigHolder config;

    public InMobiInterstitialVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.INMOBI, AdFormat.INTERSTITIAL);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new InMobiInterstitialWrapper(ad, adInfo, config);
    }

    public final void loadConfig() {
        // The cast throws ClassCastException if the adapter registered for InMobi interstitials is
        // not a ConfigHolder.
        config = (ConfigHolder) AdapterManager.getInstance().getAdapter(AdSdk.INMOBI, AdFormat.INTERSTITIAL);
    }
}
