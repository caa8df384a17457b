/*
 * Plugs AdMob banners into the WebView banner verifier: loadConfig fetches the ADMOB banner
 * config, and attachAd passes that field to a new AdMobBannerController, so loadConfig must run
 * first.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies AdMob banners: the banner WebView is watched and its URLs are checked.
 */
public class AdMobBannerAdapter extends WebViewBannerVerifier {

    public JsonBannerConfig config;

    public AdMobBannerAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new AdMobBannerController(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // The cast throws ClassCastException unless the adapter stored for ADMOB banner is a
        // JsonBannerConfig.
        config = (JsonBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.ADMOB, AdFormat.BANNER);
    }
}
