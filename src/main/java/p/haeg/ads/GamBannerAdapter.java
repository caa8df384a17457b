/*
 * Verifies GAM banners by wrapping each ad in a GamBannerAd holder. The holder receives the GAM
 * banner config that loadConfig looks up from the AdapterManager.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies GAM banners: the banner WebView is watched and its URLs are checked.
 */
public class GamBannerAdapter extends WebViewBannerVerifier {

    /**
     * Stays null until loadConfig runs; attachAd passes on whatever it holds at that moment.
     */
    public BannerConfigParser config;

    public GamBannerAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new GamBannerAd(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // The cast throws ClassCastException if the adapter registered for GAM banners is not a
        // BannerConfigParser.
        config = (BannerConfigParser) AdapterManager.getInstance().getAdapter(AdSdk.GAM, AdFormat.BANNER);
    }
}
