/*
 * Checks ironSource interstitials on display. The constructor fetches the shared
 * InterstitialConfig, then binds the ad, and attachAd wraps the ad with that config. In detach,
 * when the current activity is ironSource's ControllerActivity, the adapter loads from it. A
 * WebView is then searched for to a configured depth and the activity is URL-scanned. If
 * sendEntries accepts the scan result, the activity is finished on the main thread. attach only
 * reports the ad as not verified.
 */
package p.haeg.ads;

import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.ironsource.sdk.controller.ControllerActivity;

public class IronSourceInterstitialAd extends AbstractAdAdapter {

    public InterstitialConfig ironSourceAd;
    public IronSourceInterstitialAd(AdVerificationReporter parent, AHListener listener, AdQualityTimeout config, AdInfo info, Object ad) {
        super(parent, listener, config, info, ad, AdFormat.INTERSTITIAL);
        // The config is fetched before bindAd so ironSourceAd is already set when attachAd needs
        // it.
        initAdReference();
        bindAd(ad, info, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new IronSourceInterstitialAdData(ad, adInfo, ironSourceAd);
    }

    @Override
    public void detach(Object ad) {
        // Returns when the ironSource controller class is absent, before any code that names
        // ControllerActivity runs.
        if (!AppUtils.isClassPresent("com.ironsource.sdk.controller.ControllerActivity")) {
            return;
        }

        Object currentActivity = ReflectionUtils.getCurrentActivity();
        ControllerActivity controllerActivity = currentActivity instanceof ControllerActivity ? (ControllerActivity) currentActivity : null;
        if (controllerActivity == null) {
            return;
        }

        adapter.load(controllerActivity);

        // The search depth is taken from the ironSource interstitial entry of the generic config.
        ActivityFinder.findInstanceAsync(WebView.class, controllerActivity, ironSourceAd.getGenericConfig().getActualMd(adapter.getAdSdk(), AdFormat.INTERSTITIAL), (webView) -> {
            adStateManager.onWebViewChanged(webView);
            UrlScanner.scanAsync(controllerActivity, (adNetworkView) -> {
                if (adStateManager.sendEntries(adNetworkView)) {
                    // A true result from sendEntries closes the ad by finishing its activity,
                    // posted to the main thread.
                    AppUtils.runOnMainOrPost(controllerActivity::finish);
                }
            });
        });
    }

    public final void initAdReference() {
        ironSourceAd = (InterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.INTERSTITIAL);
    }

    @Override
    public void attach(Object ad) {
        // No check happens at attach time; the ad is reported as not verified, with the reason
        // that it is validated on display.
        adConfig.reportNotVerified(
                adData.getAd(),
                AdFormat.INTERSTITIAL, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.IRONSOURCE, adContainer
        );
    }

    @Override
    public void pause() {
        // Pausing re-reads the shared interstitial config so later calls use the current one.
        initAdReference();
    }
}
