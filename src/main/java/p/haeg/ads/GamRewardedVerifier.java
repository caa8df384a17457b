package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies GAM rewarded ads when shown.
 */
public class GamRewardedVerifier extends ShownAdVerifier {

    public GamRewardedConfig config;

    public GamRewardedVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.GAM, AdFormat.REWARDED);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new GamRewardedWrapper(ad, adInfo, config);
    }

    public final void loadConfig() {
        config = (GamRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.GAM, AdFormat.REWARDED);
    }
}
