/*
 * Interstitial ad that builds an AppLovinInterstitialAdapter with the VAST template and the stored
 * markup holder, and hands that adapter the fullscreen activity when it is the current one.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinFullscreenActivity;

public class AppLovinInterstitialAd extends BaseAdAdapter {

    public final AdMarkupHolder vastConfig;

    public AppLovinInterstitialAd(AdVerificationReporter context, AHListener listenerObj, AdQualityTimeout adConfig,
                                  AdInfo adInfo, AdMarkupHolder vastConfig, Object creatorObj) {
        super(context, listenerObj, adConfig, adInfo, creatorObj, AdFormat.INTERSTITIAL);
        // Set before handleAd runs, so if handleAd leads to attachAd, the adapter is built with
        // this holder.
        this.vastConfig = vastConfig;
        handleAd(creatorObj, adInfo);
    }

    @Override
    public void attachAd(Object adObject, AdInfo adInfo) {
        adapter = new AppLovinInterstitialAdapter(adObject, adInfo, AdTemplateType.INTERSTITIAL_VAST, vastConfig);
    }

    @Override
    public void pause() {
        adapter.pause();
    }

    @Override
    public void detach(Object containerObj) {
        // The class-presence check comes before the instanceof test, which would fail at runtime
        // if that activity class were absent.
        if (AppUtils.isClassPresent("com.applovin.adview.AppLovinFullscreenActivity")) {
            Activity activity = ReflectionUtils.getCurrentActivity();
            if (activity instanceof AppLovinFullscreenActivity) {
                adapter.setActivity(activity);
            }
        }
    }
}
