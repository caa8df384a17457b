/*
 * Interstitial adapter for AdColony that defers its checks to display time. At attach it only
 * reports the ad as not verified with reason AD_VALIDATED_ON_DISPLAY. At detach it hands the
 * current activity to the AdColonyAdapter, then looks for WebViews under the ad and scans each
 * attached one, finishing the activity when adStateManager.sendEntries accepts a scan result.
 */
package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class ColonyInterstitialAdapter extends AbstractAdAdapter {

    public ColonyInterstitialAdapter(AdVerificationReporter adVerificationReporter, AHListener autoreportListener, AdQualityTimeout adConfig, AdInfo adInfo, Object object) {
        super(adVerificationReporter, autoreportListener, adConfig, adInfo, object, AdFormat.INTERSTITIAL);
        bindAd(object, adInfo, null);
    }

    @Override
    public void attachAd(Object obj, AdInfo adInfo) {
        adapter = new AdColonyAdapter(obj, adInfo);
    }

    @Override
    public void detach(Object ad) {
        adStateManager.onLoaded();
        // Captured before the async search, so the callbacks later finish this activity and not
        // whatever activity is current when the scan ends.
        Activity dismissedActivity = ReflectionUtils.getCurrentActivity();
        adapter.setActivity(dismissedActivity);
        ActivityFinder.findAllInstancesAsync(WebView.class, ad, webViews -> {
            for (WebView webView : webViews) {
                // WebViews with no parent are not in a view hierarchy and are skipped.
                if (webView.getParent() != null) {
                    adStateManager.onWebViewChanged(webView);
                    UrlScanner.scanAsyncWithLimit(
                            webView,
                            20,
                            scanResult -> {
                                if (adStateManager.sendEntries(scanResult) && dismissedActivity != null) {
                                    // Runs only when sendEntries returns true and an activity was
                                    // found at detach time; finish() is routed through
                                    // runOnMainOrPost.
                                    AppUtils.runOnMainOrPost(() -> dismissedActivity.finish());
                                }
                            });
                }
            }
        });
    }

    @Override
    public void attach(Object ad) {
        adConfig.reportNotVerified(adData.getAd(), AdFormat.INTERSTITIAL, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.ADCOLONY, adContainer);
    }

    @Override
    public void pause() {
        adapter.pause();
    }
}
