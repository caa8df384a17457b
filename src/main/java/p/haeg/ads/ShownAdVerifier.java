package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies a full-screen ad of one network when it is shown, through the WebView of the current activity; the
 * per-network subclasses load their config and build the ad's holder.
 */
public abstract class ShownAdVerifier extends AbstractAdAdapter {
    private final AdSdk sdk;
    private final AdFormat format;

    public ShownAdVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad, AdSdk sdk, AdFormat format) {
        super(reporter, listener, timeout, adInfo, ad, format);
        this.sdk = sdk;
        this.format = format;
    }

    @Override
    public void attach(Object ad) {
        // The ad is checked when it is shown, in detach.
        adConfig.reportNotVerified(adData.getAd(), format, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, sdk, adContainer);
    }

    @Override
    public void detach(Object ad) {
        Activity activity = ReflectionUtils.getCurrentActivity();
        if (activity == null) return;
        adapter.setActivity(activity);
        adStateManager.onWebViewChanged(ActivityFinder.findInstance(WebView.class, activity));
        UrlScanner.scanAsyncWithLimit(activity, 20, urls -> {
            if (adStateManager.sendEntries(urls)) {
                AppUtils.runOnMainOrPost(activity::finish);
            }
        });
    }

    @Override
    public void pause() {
        adapter.pause();
    }
}
