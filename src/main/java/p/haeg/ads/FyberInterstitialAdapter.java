/*
 * Sits between a Fyber interstitial ad and the app's own InterstitialListener. getAdObject hands
 * out internalListener, which forwards every event to externalListener when it is not null. It
 * also manages a verification adapter: onAvailable builds one through FyberAdapterFactory and
 * attaches it, onShow detaches it, and onHide releases it. The remaining events are only
 * forwarded.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.fyber.interstitial.FyberInterstitialAd;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public class FyberInterstitialAdapter extends AbstractAdWrapper<FyberInterstitialAd> {

    /**
     * Null when the app passed no listener, in which case events are consumed here without being
     * forwarded.
     */
    public final InterstitialListener externalListener;

    public final InterstitialListener internalListener = new InterstitialListener() {

        @Override
        public void onAvailable(String placementId) {
            // The placement id is set twice: createAdData takes it from the ad, and setMediationId
            // stores the id the callback reports.
            AdInfo adData = createAdData(adRef.get(), null, null);
            adData.setMediationId(placementId);
            // The factory may return null, so attach is guarded. The app listener is notified
            // either way, after the adapter has been created and attached.
            currentAdapter = new FyberAdapterFactory().create(parent, listener, null, adData, adRef.get());
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get());
            }
            if (externalListener != null) {
                externalListener.onAvailable(placementId);
            }
        }

        @Override
        public void onHide(String placementId) {
            releaseAdapter();
            if (externalListener != null) {
                externalListener.onHide(placementId);
            }
        }

        @Override
        public void onShow(String placementId, ImpressionData impressionData) {
            if (currentAdapter != null) {
                // Detaches on show but keeps the adapter, which onHide later releases.
                currentAdapter.detach(adRef.get());
            }
            if (externalListener != null) {
                externalListener.onShow(placementId, impressionData);
            }
        }

        @Override
        public void onUnavailable(String placementId) {
            if (externalListener != null) {
                externalListener.onUnavailable(placementId);
            }
        }

        @Override
        public void onShowFailure(String placementId, ImpressionData impressionData) {
            if (externalListener != null) {
                externalListener.onShowFailure(placementId, impressionData);
            }
        }

        @Override
        public void onRequestStart(String placementId, String requestId) {
            if (externalListener != null) {
                externalListener.onRequestStart(placementId, requestId);
            }
        }

        @Override
        public void onClick(String placementId) {
            if (externalListener != null) {
                externalListener.onClick(placementId);
            }
        }
    };

    public FyberInterstitialAdapter(AdVerificationReporter adContext, AHListener listener, FyberInterstitialAd adObjectRef, InterstitialListener listenerRef) {
        super(adContext, listener, adObjectRef, AdFormat.INTERSTITIAL);
        this.externalListener = listenerRef;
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
        return internalListener;
    }

    public AdInfo createAdData(FyberInterstitialAd adObject, String adUnitId, Object listener) {
        // adUnitId and listener are ignored, and a null ad gives an AdInfo with a null placement
        // id.
        return new AdInfo(AdSdk.FYBER, adObject != null ? adObject.getPlacementId() : null);
    }
}
