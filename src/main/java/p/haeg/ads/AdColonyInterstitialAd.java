/*
 * Connects an AdColony interstitial's lifecycle callbacks to the verification layer and forwards
 * each event to an optional external listener. The anonymous listener returned by getAdObject
 * handles each callback in three steps: it may run the interface's own handling through super,
 * then its own adapter work, then the forwarding. Opening an ad swaps in a fresh
 * ColonyInterstitialAdapter built from the ad held in adRef. Closing the ad stops that adapter.
 * currentAdapter, parent, listener and adRef come from the base class, so this class shares that
 * state with it.
 */
package p.haeg.ads;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.adcolony.interstitial.AdColonyInterstitialWrapper;

public class AdColonyInterstitialAd extends AbstractAdWrapper<AdColonyInterstitialWrapper> {

    /**
     * May be null; every callback checks it before forwarding, so with no external listener the
     * events simply end here.
     */
    public final AdColonyInterstitialListener externalListener;
    /**
     * Most callbacks call super before forwarding, so the external listener hears of an event only
     * after the internal adapter work for it is done.
     */
    public final AdColonyInterstitialListener adColonyListener = new AdColonyInterstitialListener() {
        @Override
        public void onAudioStarted(final AdColonyInterstitial ad) {
            super.onAudioStarted(ad);
            if (externalListener != null) {
                externalListener.onAudioStarted(ad);
            }
        }

        @Override
        public void onAudioStopped(final AdColonyInterstitial ad) {
            super.onAudioStopped(ad);
            if (externalListener != null) {
                externalListener.onAudioStopped(ad);
            }
        }

        @Override
        public void onClicked(final AdColonyInterstitial ad) {
            super.onClicked(ad);
            if (externalListener != null) {
                externalListener.onClicked(ad);
            }
        }

        @Override
        public void onClosed(final AdColonyInterstitial ad) {
            super.onClosed(ad);
            // onOpened is where this class assigns currentAdapter, so the null check lets a close
            // that arrives without an earlier open pass without failing.
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (externalListener != null) {
                externalListener.onClosed(ad);
            }
        }

        @Override
        public void onExpiring(final AdColonyInterstitial ad) {
            super.onExpiring(ad);
            if (externalListener != null) {
                externalListener.onExpiring(ad);
            }
        }

        @Override
        public void onIAPEvent(
            final AdColonyInterstitial ad, final String product_id, final int engagement_type
        ) {
            super.onIAPEvent(ad, product_id, engagement_type);
            if (externalListener != null) {
                externalListener.onIAPEvent(ad, product_id, engagement_type);
            }
        }

        @Override
        public void onLeftApplication(final AdColonyInterstitial ad) {
            super.onLeftApplication(ad);
            if (externalListener != null) {
                externalListener.onLeftApplication(ad);
            }
        }

        @Override
        public void onOpened(final AdColonyInterstitial ad) {
            super.onOpened(ad);
            // Releasing first means a repeated open drops the previous adapter before the field is
            // overwritten.
            releaseAdapter();
            // createAdAdapter ignores the two nulls passed here and only pairs the wrapped ad with
            // the AdColony SDK tag.
            currentAdapter = new ColonyInterstitialAdapter(
                parent, listener, null,
                createAdAdapter(adRef.get(), null, null), ad
            );
            currentAdapter.detach(ad);
            if (externalListener != null) {
                externalListener.onOpened(ad);
            }
        }

        @Override
        public void onRequestFilled(final AdColonyInterstitial ad) {
            if (externalListener != null) {
                externalListener.onRequestFilled(ad);
            }
        }

        @Override
        public void onRequestNotFilled(final AdColonyZone zone) {
            super.onRequestNotFilled(zone);
            if (externalListener != null) {
                externalListener.onRequestNotFilled(zone);
            }
        }
    };

    public AdColonyInterstitialAd(
        final AdVerificationReporter parent,
        final AHListener listener,
        final AdColonyInterstitialListener externalListener,
        final AdColonyInterstitialWrapper ad
    ) {
        // Fixes the format as INTERSTITIAL for the base class, whatever the wrapped ad is.
        super(parent, listener, ad, AdFormat.INTERSTITIAL);
        this.externalListener = externalListener;
        this.destroy();
    }

    @Override
    public void resumeAdState() {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public Object getAdObject() {
        // Callers asking for the ad object receive the forwarding listener, not an ad instance.
        return adColonyListener;
    }

    public AdInfo createAdAdapter(
        final AdColonyInterstitialWrapper ad,
        final String placementId,
        final Object adView
    ) {
        // placementId and adView are unused, so passing null for them, as onOpened does, changes
        // nothing.
        return new AdInfo(AdSdk.ADCOLONY, ad);
    }
}
