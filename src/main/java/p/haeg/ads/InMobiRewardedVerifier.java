package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies InMobi rewarded ads when shown, through the WebView of the current activity.
 */
public class InMobiRewardedVerifier extends AbstractAdAdapter {

    public RewardedConfig6 config;

    public InMobiRewardedVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdFormat.REWARDED);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new InMobiRewardedAdapter(ad, adInfo, config);
    }

    public final void loadConfig() {
        config = (RewardedConfig6) AdapterManager.getInstance().getAdapter(AdSdk.INMOBI, AdFormat.REWARDED);
    }

    @Override
    public void attach(Object ad) {
        // The ad is checked when it is shown, in detach.
        adConfig.reportNotVerified(adData.getAd(), AdFormat.REWARDED, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.INMOBI, adContainer);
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
