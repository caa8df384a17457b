/*
 * Builds the banner wrapper from the Mintegral banner settings held by the shared adapter manager.
 * The WebView watching and URL checks come from the base verifier.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Mintegral banners: the banner WebView is watched and its URLs are checked.
 */
public class BannerAdResult extends WebViewBannerVerifier {

    public MintegralBannerConfig config;

    public BannerAdResult(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        // The wrapper receives whatever loadConfig last stored in config, which is null until
        // loadConfig has run.
        adapter = new MintegralBannerWrapper(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        config = (MintegralBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.BANNER);
    }
}
