/*
 * Wraps a Vungle banner so that its play events pass through an inner PlayAdCallback before
 * reaching the app's own callback. getAdObject hands out this inner callback. When an ad starts,
 * the callback discards the current adapter, builds and attaches a new banner adapter for the
 * banner in adRef, and when the ad ends it stops that adapter. Each event is then forwarded to the
 * external callback when one was given.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

public class VungleBannerAd extends AbstractAdWrapper<VungleBanner> {

    public final PlayAdCallback externalCallback;

    public VungleBannerAd(AdVerificationReporter parent, AHListener listener,
                   VungleBanner ad, PlayAdCallback externalCallback) {
        super(parent, listener, ad, AdFormat.BANNER);
        this.externalCallback = externalCallback;
        destroy();
    }

    public final PlayAdCallback adCallback = new PlayAdCallback() {
        @Override
        public void creativeId(String s) {
        }

        @Override
        public void onAdStart(String s) {
            // The previous adapter is released before the new one replaces it, so each ad start
            // gets a fresh adapter tied to the current banner.
            releaseAdapter();
            currentAdapter = new VungleBannerAdapterImpl(parent, listener, null,
                    createAdUnit(adRef.get(), null, null), adRef.get());
            currentAdapter.attach(adRef.get());
            if (externalCallback != null) {
                externalCallback.onAdStart(s);
            }
        }

        @Override
        public void onAdEnd(String s) {
            // currentAdapter is created only in onAdStart, hence the null check before stopping
            // it.
            if (currentAdapter != null){
                currentAdapter.onStop();
            }

            if (externalCallback != null) {
                externalCallback.onAdEnd(s);
            }
        }

        @Override
        public void onAdEnd(String s, boolean b, boolean b1) {
            // This three-argument end event only forwards, so it does not stop the adapter.
            if (externalCallback != null) {
                externalCallback.onAdEnd(s, b, b1);
            }
        }

        @Override
        public void onAdClick(String s) {
            if (externalCallback != null) {
                externalCallback.onAdClick(s);
            }
        }

        @Override
        public void onAdRewarded(String s) {
            if (externalCallback != null) {
                externalCallback.onAdRewarded(s);
            }
        }

        @Override
        public void onAdLeftApplication(String s) {
            if (externalCallback != null) {
                externalCallback.onAdLeftApplication(s);
            }
        }

        @Override
        public void onError(String s, VungleException e) {
            if (externalCallback != null) {
                externalCallback.onError(s, e);
            }
        }

        @Override
        public void onAdViewed(String s) {
            if (externalCallback != null) {
                externalCallback.onAdViewed(s);
            }
        }
    };

    @Override
    public Object getAdObject() {
        // The object handed out is the intercepting callback, not the banner itself.
        return adCallback;
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void resumeAdState() {

    }

    public AdInfo createAdUnit(VungleBanner rawAd, String extraData, Object rawSdkData) {
        // Only the banner is used; extraData and rawSdkData are ignored, and the unit is tagged
        // with the Vungle SDK.
        return new AdInfo(AdSdk.VUNGLE, rawAd);
    }

}
