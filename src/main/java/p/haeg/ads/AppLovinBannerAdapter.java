/*
 * Plugs AppLovin banners into the WebView banner verifier: loadConfig fetches the APPLOVIN banner
 * config, and attachAd passes that field to a new AppLovinAdWrapper, so loadConfig must run first.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies AppLovin banners: the banner WebView is watched and its URLs are checked.
 */
public class AppLovinBannerAdapter extends WebViewBannerVerifier {

    public AppLovinBannerConfig config;

    public AppLovinBannerAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new AppLovinAdWrapper(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // The cast throws ClassCastException unless the adapter stored for APPLOVIN banner is an
        // AppLovinBannerConfig.
        config = (AppLovinBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.BANNER);
    }
}
