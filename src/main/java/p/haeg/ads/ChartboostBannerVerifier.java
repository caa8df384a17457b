/*
 * Wraps a Chartboost banner in a ChartboostBannerAd adapter built with the Chartboost banner
 * config from AdapterManager.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Chartboost banners: the banner WebView is watched and its URLs are checked.
 */
public class ChartboostBannerVerifier extends WebViewBannerVerifier {

    /**
     * Stays null until loadConfig assigns it, and attachAd passes whatever it holds at that
     * moment.
     */
    public BidConfig config;

    public ChartboostBannerVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new ChartboostBannerAd(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // A registered adapter that is not a BidConfig throws ClassCastException.
        config = (BidConfig) AdapterManager.getInstance().getAdapter(AdSdk.CHARTBOOST, AdFormat.BANNER);
    }
}
