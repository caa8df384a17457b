/*
 * Connects one network's banner to the shared WebView banner check. The base constructor calls
 * loadConfig, which reads the banner config from AdapterManager. It then calls bindAd, whose
 * attachAd wraps the ad together with that config.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Vungle banners: the banner WebView is watched and its URLs are checked.
 */
public class VungleBannerAdapterImpl extends WebViewBannerVerifier {

    public VungleBannerConfig config;

    public VungleBannerAdapterImpl(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        // config was already assigned by loadConfig, which the base constructor runs before
        // bindAd.
        adapter = new VungleBannerWrapper(ad, adInfo, config);
    }

    @Override
    public final void loadConfig() {
        config = (VungleBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.VUNGLE, AdFormat.BANNER);
    }
}
