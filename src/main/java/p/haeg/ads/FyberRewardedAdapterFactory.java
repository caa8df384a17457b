package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public class FyberRewardedAdapterFactory implements AdFactory {

    /**
     * The same registered adapter is cast to FyberRewardedConfig here and to FyberAdConfig
     * below. It must satisfy both casts or construction or creation throws ClassCastException.
     */
    public final FyberRewardedConfig adapterInstance = (FyberRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.FYBER, AdFormat.REWARDED);

    @Override
    public AdLifecycle create(AdVerificationReporter context, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object adObject) {
        return buildRewardedAd(context, listener, timeout, adInfo, adObject);
    }

    public final AdLifecycle buildRewardedAd(AdVerificationReporter context, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object adObject) {
        FyberAdConfig adNetworkConfig = (FyberAdConfig) AdapterManager.getInstance().getAdapter(AdSdk.FYBER, AdFormat.REWARDED);

        FyberFullscreenAd fyberDataProvider = new FyberFullscreenAd(adNetworkConfig, adInfo.getSdk(), AdFormat.REWARDED, adInfo.getStringExtra("spotId"));

        // The spot is loaded before isVideoAd decides which adapter to build. The ad object is
        // held only weakly.
        fyberDataProvider.loadSpot(new WeakReference<>(adObject));

        AdLifecycle fyberAdapter = null;
        // Video spots get FyberRewardedAdapter and anything else gets FyberFallbackAd, so the
        // result is never null.
        if (fyberDataProvider.isVideoAd()) {
            fyberAdapter = new FyberRewardedAdapter(context, listener, timeout, adInfo, fyberDataProvider, adObject);
        } else {
            fyberAdapter = new FyberFallbackAd(context, listener, timeout, adInfo, fyberDataProvider, adObject);
        }
        return fyberAdapter;

    }


}
