package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Chartboost interstitial whose markup is neither VAST nor video. It is checked on display through
 * the WebView of the current activity.
 */
public class ChartboostStaticAd extends AbstractAdAdapter {

    public final AdMarkupParser markupParser;

    public ChartboostStaticAd(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdMarkupParser markupParser, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdFormat.INTERSTITIAL);
        // markupParser must be set before bindAd, because attachAd hands it to the adapter.
        this.markupParser = markupParser;
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new ChartboostInterstitialAdData(ad, adInfo, null, markupParser);
    }

    @Override
    public void attach(Object ad) {
        adConfig.reportNotVerified(adData.getAd(), AdFormat.INTERSTITIAL, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.CHARTBOOST, adContainer);
    }

    @Override
    public void detach(Object ad) {
        Activity activity = ReflectionUtils.getCurrentActivity();
        if (activity == null) return;
        adapter.setActivity(activity);
        adStateManager.onWebViewChanged(ActivityFinder.findInstance(WebView.class, activity));
    }

    @Override
    public void pause() {
        adapter.pause();
    }
}
