/*
 * Fetches the IronSource banner config from AdapterManager and hands it to an
 * IronSourceBannerHandler built when an ad is attached.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies ironSource banners: the banner WebView is watched and its URLs are checked.
 */
public class IronSourceBannerAdapter extends WebViewBannerVerifier {

    public IronSourceBannerConfig config;

    public IronSourceBannerAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        // The handler receives whatever config holds at this moment, so loadConfig must run first.
        adapter = new IronSourceBannerHandler(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        // The cast throws ClassCastException if the manager returns another config type for this
        // SDK and format.
        config = (IronSourceBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.BANNER);
    }
}
