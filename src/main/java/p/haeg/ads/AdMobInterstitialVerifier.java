/*
 * Wraps a shown AdMob interstitial for verification: the constructor registers it under ADMOB and
 * INTERSTITIAL, fetches the interstitial config, then binds the ad, and attachAd builds an
 * AdMobInterstitialAdapter that carries that config.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies AdMob interstitials when shown.
 */
public class AdMobInterstitialVerifier extends ShownAdVerifier {

    public InterstitialTagConfig config;

    public AdMobInterstitialVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.ADMOB, AdFormat.INTERSTITIAL);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new AdMobInterstitialAdapter(ad, adInfo, config);
    }

    public final void loadConfig() {
        // The cast throws ClassCastException unless the adapter stored for ADMOB interstitial is
        // an InterstitialTagConfig.
        config = (InterstitialTagConfig) AdapterManager.getInstance().getAdapter(AdSdk.ADMOB, AdFormat.INTERSTITIAL);
    }
}
