/*
 * Builds the banner wrapper from the Fyber banner settings held by the shared adapter manager. The
 * WebView watching and URL checks come from the base verifier.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Fyber banners: the banner WebView is watched and its URLs are checked.
 */
public class BannerShowWrapper extends WebViewBannerVerifier {

    public BannerAdConfig config;

    public BannerShowWrapper(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new BannerAdWrapper(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // The cast throws ClassCastException if the manager holds a different config type for
        // FYBER and BANNER.
        config = (BannerAdConfig) AdapterManager.getInstance().getAdapter(AdSdk.FYBER, AdFormat.BANNER);
    }
}
