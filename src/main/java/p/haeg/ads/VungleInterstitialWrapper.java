/*
 * Wraps a Vungle interstitial so the ad can be tracked while the app still gets its callbacks.
 * getAdObject hands out playAdCallback, which forwards every event to the app's externalCallback
 * when one was given. On onAdStart it first builds a VungleInterstitialSession for the ad and
 * detaches it; the three-argument onAdEnd stops that session. An onAdEnd that arrives before any
 * onAdStart finds no session and only forwards the event.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.vungle.interstitial.VungleInterstitialAd;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

public class VungleInterstitialWrapper extends AbstractAdWrapper<VungleInterstitialAd> {

    public final PlayAdCallback externalCallback;

    /**
     * The anonymous callback reads currentAdapter, parent, listener and adRef from the base class.
     */
    public final PlayAdCallback playAdCallback = new PlayAdCallback() {

        @Override
        public void creativeId(String id) {
        }

        @Override
        public void onAdStart(String placementReferenceId) {
            // A new session is created on every start, replacing any earlier one. It is built from
            // the ad in adRef with a null timeout.
            currentAdapter = new VungleInterstitialSession(parent, listener, null,
                    createAdInfo(adRef.get(), null, null), adRef);
            currentAdapter.detach(null);
            if (externalCallback != null)
                externalCallback.onAdStart(placementReferenceId);
        }

        @Override
        public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
            // Only this three-argument form stops the session; the one-argument onAdEnd only
            // forwards.
            if (currentAdapter != null)
                currentAdapter.onStop();
            if (externalCallback != null)
                externalCallback.onAdEnd(placementReferenceId, completed, isCTAClicked);
        }

        @Override
        public void onAdEnd(String placementReferenceId) {
            if (externalCallback != null)
                externalCallback.onAdEnd(placementReferenceId);
        }

        @Override
        public void onAdClick(String placementReferenceId) {
            if (externalCallback != null)
                externalCallback.onAdClick(placementReferenceId);
        }

        @Override
        public void onAdLeftApplication(String placementReferenceId) {
            if (externalCallback != null)
                externalCallback.onAdLeftApplication(placementReferenceId);
        }

        @Override
        public void onAdRewarded(String placementReferenceId) {
            if (externalCallback != null)
                externalCallback.onAdRewarded(placementReferenceId);
        }

        @Override
        public void onAdViewed(String placementReferenceId) {
            if (externalCallback != null)
                externalCallback.onAdViewed(placementReferenceId);
        }

        @Override
        public void onError(String placementReferenceId, VungleException exception) {
            if (externalCallback != null)
                externalCallback.onError(placementReferenceId, exception);
        }
    };

    public VungleInterstitialWrapper(AdVerificationReporter parent, AHListener listener, VungleInterstitialAd interstitialAd, PlayAdCallback externalCallback) {
        super(parent, listener, interstitialAd, AdFormat.INTERSTITIAL);
        this.externalCallback = externalCallback;
        destroy();
    }

    @Override
    public void resumeAdState() {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public Object getAdObject() {
        // The object handed out is the forwarding callback, not the ad itself.
        return playAdCallback;
    }

    /**
     * Only adRef is used; adId and content are ignored. The placement reference id becomes the
     * AdInfo's third argument.
     */
    public AdInfo createAdInfo(VungleInterstitialAd adRef, String adId, Object content) {
        return new AdInfo(AdSdk.VUNGLE, adRef, adRef.getPlacementReferenceId());
    }
}
