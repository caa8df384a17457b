/*
 * Adapter for an AppLovin interstitial. On attach it loads the ad into an
 * AppLovinInterstitialAdapter, collects the URLs in the ad payload into loadedAdIds, and reports
 * the ad as validated on display. On detach it looks for a WebView in the current activity and
 * passes that WebView, with those URLs, to adStateManager. The interstitial config from
 * AdapterManager supplies how deep that search goes, and start empties the collected URLs.
 */
package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinFullscreenActivity;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONObject;

public class AppLovinStaticInterstitialAd extends AbstractAdAdapter {

    public final AdMarkupHolder activityHelper;

    public AppLovinStaticInterstitialAd(
            AdVerificationReporter parent,
            AHListener listener,
            AdQualityTimeout adQualityTimeout,
            AdInfo adInfo, AdMarkupHolder activityHelper, Object ad) {
        super(parent, listener, adQualityTimeout,adInfo , ad, AdFormat.INTERSTITIAL);
        this.activityHelper = activityHelper;
        initInterstitial();
        bindAd(ad, adInfo, null);
    }

    public Set<String> loadedAdIds;

    /**
     * Cast from AdapterManager's APPLOVIN INTERSTITIAL entry, which createAdapter builds as a
     * GenericAdNetworkConfig. It is set at construction and fetched again on each pause.
     */
    public GenericAdNetworkConfig interstitial;

    @Override
    public void attachAd(Object ad, AdInfo adProperty) {
        adapter = new AppLovinInterstitialAdapter(ad, adProperty,null, activityHelper);
    }

    @Override
    public void detach(Object attachedView) {
        Activity activity = ReflectionUtils.getCurrentActivity();
        if (activity != null) {
            // The class check comes first, so instanceof is reached only when the AppLovin
            // full-screen activity class is present. Only that activity makes the adapter load
            // from the activity.
            if (AppUtils.isClassPresent("com.applovin.adview.AppLovinFullscreenActivity") && activity instanceof AppLovinFullscreenActivity) {
                adapter.load(activity);
            }
            WebView webView = ActivityFinder.findInstanceWithDepth(WebView.class, activity,
                    interstitial.getWvConfig().getActualMd(adapter.getAdSdk(), AdFormat.INTERSTITIAL));
            if (webView != null) {
                adStateManager.onWebViewChanged(webView);
                // The URLs are sent only if an attach has filled loadedAdIds.
                if (loadedAdIds != null) {
                    adStateManager.sendEntriesTo(new WeakReference<>(webView), loadedAdIds);
                }
            }
        }
    }

    public final void initInterstitial() {
        interstitial = (GenericAdNetworkConfig) AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
    }

    @Override
    public void attach(Object attachedView) {
        adapter.load(attachedView);
        // A null payload is passed to extractUrls as null.
        loadedAdIds = AppUtils.extractUrls(adapter.getAdPayload().getPayload() != null ? (JSONObject) adapter.getAdPayload().getPayload() : null);
        adConfig.reportNotVerified(adData.getAd(), AdFormat.INTERSTITIAL, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.APPLOVIN, adContainer);
    }

    @Override
    public void start() {
        super.start();
        if (loadedAdIds != null) {
            // Empties the URLs from the last attach, so a detach that comes before the next attach
            // sends none.
            loadedAdIds.clear();
        }
    }

    @Override
    public void pause() {
        initInterstitial();
    }
}
