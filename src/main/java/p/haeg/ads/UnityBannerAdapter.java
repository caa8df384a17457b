/*
 * Verifies a banner ad. It fetches the banner config from the AdapterManager, wraps the ad with
 * that config, and on attach searches the ad for a WebView within a configured limit. It then
 * hands the view and scanned URL entries to adStateManager.
 */
package p.haeg.ads;

import android.webkit.WebView;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class UnityBannerAdapter extends AbstractAdAdapter {

    public UnityBannerConfig bannerConfig;

    public UnityBannerAdapter(AdVerificationReporter adVerificationStatusPublisher, AHListener AHListener, AdQualityTimeout adPlacement, AdInfo adInfo, Object ad) {
        super(adVerificationStatusPublisher, AHListener, adPlacement, adInfo, ad, AdFormat.BANNER);
        // attachAd reads bannerConfig, so the config is fetched before bindAd.
        loadBannerConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new UnityAdWrapper(ad, adInfo, bannerConfig);
    }

    @Override
    public void pause() {
        // Pause does nothing except fetch the banner config again from the manager.
        loadBannerConfig();
    }

    public final void loadBannerConfig() {
        bannerConfig = (UnityBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.UNITY, AdFormat.BANNER);
    }

    @Override
    public void attach(Object ad) {
        // The WebView search and the URL scan each take their own limit from the config, resolved
        // for this network and the BANNER format. The URL scan starts only once a view is found
        // and attached.
        ActivityFinder.findInstanceAsync(WebView.class, ad, bannerConfig.getWvConfig().getActualMd(adapter.getSdk(), AdFormat.BANNER), view -> {
            adStateManager.attachView(view);
            UrlScanner.scanAsyncWithLimit(ad, bannerConfig.getUrlsConfig().getActualMd(adapter.getSdk(), AdFormat.BANNER), adStateManager::sendEntries);
        });
    }

    @Override
    public void detach(Object ad) {

    }


}
