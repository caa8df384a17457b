package p.haeg.ads;

import android.view.View;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies a banner of one network: the banner WebView is watched and its URLs are checked. The
 * per-network subclasses load their config and build the banner's holder.
 */
public abstract class WebViewBannerVerifier extends AbstractAdAdapter {

    public WebViewBannerVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdFormat.BANNER);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    /** Reads this network's banner config from AdapterManager into the subclass's config field. */
    public abstract void loadConfig();

    @Override
    public void attach(Object ad) {
        // The WebView inside the banner is watched, and the URLs found in the banner are checked.
        if (ad instanceof View) {
            adStateManager.attachView((View) ad);
        }
        UrlScanner.scanAsyncWithLimit(ad, 20, adStateManager::sendEntries);
    }

    @Override
    public void detach(Object ad) {
    }

    @Override
    public void pause() {
        loadConfig();
    }
}
