/*
 * Verifies a Unity rewarded ad at display time. attach only reports the ad as not verified with
 * reason AD_VALIDATED_ON_DISPLAY. detach loads ad data from the current activity, passes its
 * WebView to the ad state manager and scans the activity for URLs in the background. unityAd holds
 * the Unity rewarded config from AdapterManager and is fetched again on pause.
 */
package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class UnityRewardedVerifier extends AbstractAdAdapter {

    public UnityRewardedConfig unityAd;

    public UnityRewardedVerifier(AdVerificationReporter parent, AHListener listener, AdQualityTimeout adConfig, AdInfo adInfo, Object adObject) {
        super(parent, listener, adConfig, adInfo, adObject, AdFormat.REWARDED);
        // unityAd is set before bindAd so that it is in place for the later detach, which reads
        // both its WebView settings and its URL settings.
        initUnityAd();
        bindAd(adObject, adInfo, AdTemplateType.REWARDED_AD_HTML);
    }

    @Override
    public void attachAd(Object adObject, AdInfo adInfo) {
        adapter = new UnityRewardedAdData(adObject, adInfo);
    }

    @Override
    public void detach(Object adObject) {
        // With no current activity, nothing is loaded, attached or scanned.
        Activity activity = ReflectionUtils.getCurrentActivity();
        if (activity != null) {
            adapter.load(activity);
            // Searches the activity for a WebView down to the depth the config resolves for Unity
            // rewarded ads.
            WebView webView = ActivityFinder.findInstanceWithDepth(
                    WebView.class,
                    activity,
                    unityAd.getWebViewConfig().getActualMd(adapter.getAdSdk(), AdFormat.REWARDED)
            );
            adStateManager.attachView(webView);
            // The scan runs through UrlScanner's executor, with a depth limit that also comes from
            // the config.
            UrlScanner.scanAsyncWithLimit(
                    activity,
                    unityAd.getUrlsConfig().getActualMd(adapter.getAdSdk(),
                            AdFormat.REWARDED),
                    urls -> {
                        // When sendEntries returns true for the URLs found, the activity is
                        // closed; finish goes through runOnMainOrPost because this callback can
                        // run off the main thread.
                        if (adStateManager.sendEntries(urls)) {
                            AppUtils.runOnMainOrPost(activity::finish);
                        }
                    }
            );
        }
    }

    public final void initUnityAd() {
        // The cast requires the adapter registered for UNITY rewarded to be a UnityRewardedConfig;
        // any other type throws ClassCastException.
        unityAd = (UnityRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.UNITY, AdFormat.REWARDED);
    }

    @Override
    public void attach(Object adObject) {
        adConfig.reportNotVerified(
                adData.getAd(),
                AdFormat.REWARDED,
                DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                AdSdk.UNITY,
                adContainer
        );
    }

    @Override
    public void pause() {
        initUnityAd();
        adapter.pause();
    }
}
