package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies InMobi rewarded ads when shown.
 */
public class InMobiRewardedVerifier extends ShownAdVerifier {

    public InMobiRewardedConfig config;

    public InMobiRewardedVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdSdk.INMOBI, AdFormat.REWARDED);
        // The config is loaded before bindAd, because attachAd hands it to the holder.
        loadConfig();
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new InMobiRewardedAdapter(ad, adInfo, config);
    }

    public final void loadConfig() {
        config = (InMobiRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.INMOBI, AdFormat.REWARDED);
    }
}
