/*
 * Builds the verification adapter for a fullscreen ad. It loads the ad's spot with the shared
 * interstitial config, then picks the rewarded adapter for video spots and the fallback adapter
 * for all other spots.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public class FyberAdapterFactory implements AdFactory {

    @Override
    public AdLifecycle create(AdVerificationReporter host, AHListener listener, AdQualityTimeout adPlacement, AdInfo adInfo, Object ad) {
        // The INTERSTITIAL config is always used. The spot is loaded before the branch, because
        // isVideoAd depends on it.
        FyberAdConfig config = (FyberAdConfig) AdapterManager.getInstance().getAdapter(AdSdk.FYBER, AdFormat.INTERSTITIAL);
        // The spot id comes from the AdInfo extra "spotId".
        FyberFullscreenAd fullscreenAd = new FyberFullscreenAd(config, adInfo.getSdk(), AdFormat.INTERSTITIAL, adInfo.getStringExtra("spotId"));
        // The ad is handed over only through a WeakReference.
        fullscreenAd.loadSpot(new WeakReference<>(ad));
        if (fullscreenAd.isVideoAd()) {
            // The video path does not receive adPlacement; only the fallback path does.
            return new FyberRewardedAdapter(host, listener, adInfo, fullscreenAd, ad);
        } else {
            return new FyberFallbackAd(host, listener, adPlacement, adInfo, fullscreenAd, ad);
        }
    }
}
