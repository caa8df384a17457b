/*
 * Interstitial adapter for Unity Ads. On attach it passes Unity's current WebView to
 * adStateManager. On detach, if an activity is current, it hands that activity to the
 * UnityAdapter, scans it with a depth taken from the Unity interstitial config, and finishes it
 * when sendEntries accepts a result.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.unity3d.services.core.webview.WebView;
import com.unity3d.services.core.webview.WebViewApp;

public class UnityInterstitialAdapter extends AbstractAdAdapter {

    public UnityInterstitialConfig unityAdapter;

    public UnityInterstitialAdapter(AdVerificationReporter adVerificationReporter, AHListener autoreportListener, AdQualityTimeout adConfig, AdInfo adInfo, Object object) {
        super(adVerificationReporter, autoreportListener, adConfig, adInfo, object, AdFormat.INTERSTITIAL);
        // The config is fetched before bindAd, since detach reads unityAdapter's URL settings.
        loadUnityAdapter();
        bindAd(object, adInfo, null);
    }

    @Override
    public void attachAd(Object obj, AdInfo adInfo) {
        adapter = new UnityAdapter(obj, adInfo);
    }

    @Override
    public void detach(Object ad) {
        Activity activity = ReflectionUtils.getCurrentActivity();
        if (activity != null) {
            adapter.setActivity(activity);
            // The scan limit comes from the URL config for the adapter's sdk and the INTERSTITIAL
            // format.
            UrlScanner.scanAsyncWithLimit(
                    activity,
                    unityAdapter.getUrlsConfig().getActualMd(adapter.getAdSdk(), AdFormat.INTERSTITIAL),
                    scanResult -> {
                        if (adStateManager.sendEntries(scanResult)) {
                            AppUtils.runOnMainOrPost(activity::finish);
                        }
                    }
            );
        }
    }

    public final void loadUnityAdapter() {
        unityAdapter = (UnityInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.UNITY, AdFormat.INTERSTITIAL);
    }

    @Override
    public void attach(Object ad) {
        WebView currentWebView = WebViewApp.getCurrentApp().getWebView();
        adStateManager.onWebViewChanged(currentWebView);
    }

    @Override
    public void pause() {
        // Refetches the config from AdapterManager before pausing, so unityAdapter follows the
        // manager's current entry.
        loadUnityAdapter();
        adapter.pause();
    }

}
