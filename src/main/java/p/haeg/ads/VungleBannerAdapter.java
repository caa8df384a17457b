/*
 * Stands between a Vungle banner and the app's PlayAdCallback. getAdObject hands out
 * internalCallback, which forwards each event to externalCallback when one was given. onAdStart
 * releases any previous adapter, then builds a fresh VungleBannerAdapterImpl for the wrapper's
 * container, with the placement id as mediation id, and attaches it. The three-argument onAdEnd
 * stops that adapter before forwarding. The creativeId callback is neither used nor forwarded.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.vungle.banner.VungleNativeAdWrapper;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

public class VungleBannerAdapter extends AbstractAdWrapper<VungleNativeAdWrapper> {


    /**
     * Null when no callback was passed, in which case events stop here.
     */
    public final PlayAdCallback externalCallback;

    public final PlayAdCallback internalCallback = new PlayAdCallback() {
        @Override
        public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            // Only the three-argument onAdEnd stops the adapter; the one-argument form just
            // forwards.
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (externalCallback != null) {
                externalCallback.onAdEnd(placementId, wasSuccessfulView, wasCallToActionClicked);
            }
        }

        @Override
        public void onAdEnd(String placementId) {
            if (externalCallback != null) {
                externalCallback.onAdEnd(placementId);
            }
        }

        @Override
        public void onAdClick(String placementId) {
            if (externalCallback != null) {
                externalCallback.onAdClick(placementId);
            }
        }

        @Override
        public void onAdLeftApplication(String placementId) {
            if (externalCallback != null) {
                externalCallback.onAdLeftApplication(placementId);
            }
        }

        @Override
        public void onAdRewarded(String placementId) {
            if (externalCallback != null) {
                externalCallback.onAdRewarded(placementId);
            }
        }

        @Override
        public void onAdStart(String placementId) {
            releaseAdapter();
            AdInfo adData = createAdData(adRef.get(), null, null);
            adData.setMediationId(placementId);
            // The container, not the wrapper, is the ad object the adapter receives and is
            // attached to. adRef must still hold the wrapper here, or getContainer throws
            // NullPointerException.
            currentAdapter = new VungleBannerAdapterImpl(parent, listener, null, adData, adRef.get().getContainer());
            currentAdapter.attach(adRef.get().getContainer());

            if (externalCallback != null) {
                externalCallback.onAdStart(placementId);
            }
        }

        @Override
        public void onAdViewed(String placementId) {
            if (externalCallback != null) {
                externalCallback.onAdViewed(placementId);
            }
        }

        @Override
        public void onError(String placementId, VungleException exception) {
            if (externalCallback != null) {
                externalCallback.onError(placementId, exception);
            }
        }

        @Override
        public void creativeId(String s) {

        }
    };

    public VungleBannerAdapter(AdVerificationReporter adContext, AHListener listener, VungleNativeAdWrapper adObjectRef, PlayAdCallback listenerRef) {
        super(adContext, listener, adObjectRef, AdFormat.BANNER);
        this.externalCallback = listenerRef;
        destroy();
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void resumeAdState() {

    }

    @Override
    public Object getAdObject() {
        return internalCallback;
    }

    public AdInfo createAdData(VungleNativeAdWrapper adObject, String adUnitId, Object listener) {
        // adUnitId and listener are ignored, and the wrapper itself is stored as the ad in AdInfo.
        return new AdInfo(AdSdk.VUNGLE, adObject);
    }
}
