package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies AdMob rewarded ads when shown.
 */
public class AdMobAdWrapper extends ShownAdVerifier {

    public RewardedTagConfig config;

    public AdMobAdWrapper(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.ADMOB, AdFormat.REWARDED);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new RewardedAdWrapper(ad, adInfo, config);
    }

    public final void loadConfig() {
        config = (RewardedTagConfig) AdapterManager.getInstance().getAdapter(AdSdk.ADMOB, AdFormat.REWARDED);
    }
}
