/*
 * Builds the banner wrapper from the Bellalin banner settings held by the shared adapter manager.
 * The WebView watching and URL checks come from the base verifier.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Bellalin banners: the banner WebView is watched and its URLs are checked.
 */
public class BellalinBannerAdapter extends WebViewBannerVerifier {

    public BellalinBannerConfig config;

    public BellalinBannerAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        // config is null until loadConfig has run, so the wrapper gets whichever value that call
        // last stored.
        adapter = new BellalinBannerWrapper(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        config = (BellalinBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.BELLALIN, AdFormat.BANNER);
    }
}
