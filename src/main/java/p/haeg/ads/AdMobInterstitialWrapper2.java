/*
 * Sits between AdMob and the app for one interstitial. getAdObject hands out loadCallbackListener
 * for load events. On a successful load it builds a currentAdapter through AdapterFactory, relays
 * the load to the app's loadCallback, and saves whatever full-screen callback the ad already has.
 * resumeAdState then puts fullScreenCallbackListener on the ad in its place. From then on,
 * full-screen events pass the currentAdapter first and the saved app callback second. release puts
 * the saved callback back on the ad.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Intercepts AdMob interstitial load and full-screen callbacks to attach a currentAdapter, and forwards
 * each one to the app's own callbacks.
 */
public class AdMobInterstitialWrapper2 extends AbstractAdWrapper<InterstitialAd> {

    /**
     * The app's full-screen callback, read from the ad after each load. Each listener method
     * relays to it and release restores it; it stays null until a load completes.
     */
    public FullScreenContentCallback fullScreenCallback;
    /**
     * The app's load callback, given to the constructor. release sets it to null, so any load
     * result after that is not relayed.
     */
    public InterstitialAdLoadCallback loadCallback = null;

    public final InterstitialAdLoadCallback loadCallbackListener = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // The work is handed to runOnMainOrPost, so the currentAdapter may not exist yet when this
            // callback returns.
            AppUtils.runOnMainOrPost(() -> {
                releaseAdapter();
                // The mediation adapter class name from the response tells AdapterFactory which
                // network's adapter to build.
                String adapterClassName = interstitialAd != null ? interstitialAd.getResponseInfo().getMediationAdapterClassName()
                        : AdSdk.ADMOB.getName();
                // createAdapter is given the ad held in adRef, not the callback argument, so the
                // AdInfo carries that ad's unit id.
                AdInfo adapter = createAdapter(adRef.get(), null, null);
                MediationResponseUtils.passMediationCredentials(interstitialAd.getResponseInfo(), adapter);
                MediationResponseUtils.forwardBiddingWinner(interstitialAd, adapter, adapterClassName);

                // The factory result may be null. The check below covers that case, and events are
                // then relayed with no currentAdapter.
                currentAdapter = AdapterFactory.createInterstitialAdapter(
                        AdSdk.ADMOB,
                        adapter.hasResponseId(),
                        adapterClassName,
                        parent,
                        listener,
                        adapter,
                        adRef.get()
                );


                if (currentAdapter != null) {
                    currentAdapter.attach(adRef.get());
                }

                if (loadCallback != null) {
                    loadCallback.onAdLoaded(interstitialAd);
                }
                // This read must come before resumeAdState. If adRef holds this same ad, reading
                // after the swap would return fullScreenCallbackListener itself, and the listener
                // would then relay to itself.
                fullScreenCallback = interstitialAd.getFullScreenContentCallback();
                resumeAdState();
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (loadCallback != null) {
                loadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public final FullScreenContentCallback fullScreenCallbackListener = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // The currentAdapter is released before the app hears of the dismissal. The ad's
            // callback is then cleared so no later event reaches this listener.
            releaseAdapter();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }
            if (adRef != null && adRef.get() != null) {
                adRef.get().setFullScreenContentCallback(null);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A failed show also unhooks the ad's callback but, unlike a dismissal, leaves the
            // currentAdapter in place.
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adRef != null && adRef.get() != null) {
                adRef.get().setFullScreenContentCallback(null);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // The currentAdapter records the display before the app's callback runs.
            if (currentAdapter != null && adRef.get() != null) {
                currentAdapter.detach(adRef.get());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
        }
    };

    public AdMobInterstitialWrapper2(
            AdVerificationReporter parent,
            AHListener listener,
            InterstitialAd interstitialAd,
            InterstitialAdLoadCallback loadCallback
    ) {
        super(parent, listener, interstitialAd, AdFormat.INTERSTITIAL);
        this.loadCallback = loadCallback;
        destroy();
    }

    @Override
    public Object getAdObject() {
        // Returns the load listener rather than an ad. The wrapper's load handling runs only where
        // this object receives AdMob's load events.
        return loadCallbackListener;
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            adRef.get().setFullScreenContentCallback(fullScreenCallbackListener);
        }
    }

    @Override
    public void releaseResources() {
    }

    public AdInfo createAdapter(InterstitialAd interstitialAd, String placementId, Object s2sData) {
        // placementId and s2sData are ignored. The unit id is read from the ad itself, so
        // interstitialAd must not be null.
        return new AdInfo(AdSdk.ADMOB, interstitialAd, interstitialAd.getAdUnitId());
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // Puts the app's own callback back on the ad before the base release runs; that
            // callback is null if no load ever completed.
            adRef.get().setFullScreenContentCallback(fullScreenCallback);
        }
        super.release();
        loadCallback = null;
    }
}
