/*
 * Verifies InMobi banners by wrapping each ad in an InMobiBannerWrapper. The wrapper receives the
 * InMobi banner config that loadConfig takes from the AdapterManager.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies InMobi banners: the banner WebView is watched and its URLs are checked.
 */
public class InMobiBannerVerifier extends WebViewBannerVerifier {

    /**
     * Stays null until loadConfig runs; attachAd hands the current value to the wrapper.
     */
    public BannerConfig config;

    public InMobiBannerVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new InMobiBannerWrapper(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // The cast throws ClassCastException if the adapter registered for InMobi banners is not a
        // BannerConfig.
        config = (BannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.INMOBI, AdFormat.BANNER);
    }
}
