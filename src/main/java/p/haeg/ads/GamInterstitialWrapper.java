/*
 * Sits between a Google Ad Manager interstitial load and the app's own callbacks, so that an
 * adapter can be attached to each loaded ad. getAdObject hands out adLoadCallbackListener in place
 * of the app's loadCallback. On load, the listener stores the ad, builds AdInfo and an adapter,
 * and attaches the adapter through AppExecutor; afterwards it forwards onAdLoaded, saves the ad's
 * own full-screen callback and swaps in fullScreenListener. fullScreenListener forwards each event
 * to the saved callback and detaches the adapter once the ad shows. On dismissal or show failure
 * it removes itself and clears the stored ad.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

public class GamInterstitialWrapper extends AbstractAdWrapper<AHGamInterstitialAd> {

    /**
     * The app's load callback; events are forwarded only while it is non-null, and release() sets
     * it to null.
     */
    public AdManagerInterstitialAdLoadCallback loadCallback = null;
    /**
     * The callback the ad carried before fullScreenListener replaced it; release() puts it back on
     * the ad.
     */
    public FullScreenContentCallback fullScreenCallback;

    public GamInterstitialWrapper(AdVerificationReporter parent, AHListener ahListener, AHGamInterstitialAd ahGamInterstitialAd, AdManagerInterstitialAdLoadCallback loadCallback) {
        super(parent, ahListener, ahGamInterstitialAd, AdFormat.INTERSTITIAL);
        this.loadCallback = loadCallback;
        destroy();
    }

    @Override
    public void releaseResources() {}

    @Override
    public Object getAdObject() {
        // The returned listener sees load results only if it is the callback given to the ad load.
        return adLoadCallbackListener;
    }

    @Override
    public void resumeAdState() {
        // Replaces the ad's full-screen callback with fullScreenListener; onAdLoaded saves the
        // previous one into fullScreenCallback first, so it is still forwarded to.
        if (adRef.get() != null && adRef.get().getGamInterstitialAd() != null) {
            adRef.get().getGamInterstitialAd().setFullScreenContentCallback(fullScreenListener);
        }
    }

    public AdInfo createAdInfo(AHGamInterstitialAd view, String url, Object extra) {
        // Needs the wrapped object to hold a loaded ad; onAdLoaded stores it just before calling
        // this.
        return new AdInfo(AdSdk.GAM, view.getGamInterstitialAd(), view.getGamInterstitialAd().getAdUnitId());
    }

    @Override
    public void release() {
        // Restores the app's callback before base cleanup, so the ad stops reporting through this
        // wrapper.
        if (adRef.get() != null && adRef.get().getGamInterstitialAd() != null) {
            adRef.get().getGamInterstitialAd().setFullScreenContentCallback(fullScreenCallback);
        }
        super.release();
        loadCallback = null;
    }

    public final AdManagerInterstitialAdLoadCallback adLoadCallbackListener = new AdManagerInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
            super.onAdLoaded(adManagerInterstitialAd);
            AppUtils.runOnMainOrPost(() -> {
                // Releases the adapter of any earlier ad, so each loaded ad gets its own adapter.
                releaseAdapter();

                adRef.get().setInterstitialAd(adManagerInterstitialAd);
                // The mediation adapter class name from the response info, or GAM's name when
                // there is no response info; together with whether adInfo has a response id, it
                // selects the adapter.
                String adapterClass = adManagerInterstitialAd.getResponseInfo() != null ? adManagerInterstitialAd.getResponseInfo().getMediationAdapterClassName() : AdSdk.GAM.getName();
                AdInfo adInfo = createAdInfo(adRef.get(), null, null);

                MediationResponseUtils.passMediationCredentials(adManagerInterstitialAd.getResponseInfo(), adInfo);
                MediationResponseUtils.forwardBiddingWinner(adManagerInterstitialAd, adInfo, adapterClass);

                currentAdapter = AdapterFactory.createInterstitialAdapter(AdSdk.GAM, adInfo.hasResponseId(), adapterClass, parent, listener, adInfo, adRef.get());

                // The app's onAdLoaded runs only after attach has finished, and fullScreenCallback
                // is read after that call, so a callback the app sets inside onAdLoaded is
                // captured before resumeAdState replaces it.
                AppExecutor.getInstance().runWithCallback(new SafeCallable(() -> {
                    if (!(currentAdapter == null)) {
                        currentAdapter.attach(adRef.get());
                    }
                    return null;
                }), (isEnabled) -> AppUtils.runOnMainOrPost(() -> {
                    if (loadCallback != null) {
                        loadCallback.onAdLoaded(adManagerInterstitialAd);
                    }
                    fullScreenCallback = adManagerInterstitialAd.getFullScreenContentCallback();
                    resumeAdState();
                }));
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Failures are forwarded unchanged, and no adapter is created.
            if (loadCallback != null) {
                loadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public final FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dismissal releases the adapter, then unhooks this listener and clears the stored ad,
            // so the next load starts with no leftover state.
            releaseAdapter();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }
            if (adRef.get() != null && adRef.get().getGamInterstitialAd() != null) {
                adRef.get().getGamInterstitialAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) adRef.get().setInterstitialAd(null);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A show failure unhooks the listener and clears the ad like dismissal does, but does
            // not release the adapter.
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adRef.get() != null && adRef.get().getGamInterstitialAd() != null) {
                adRef.get().getGamInterstitialAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) adRef.get().setInterstitialAd(null);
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
            // The adapter detaches from the ad once it is on screen, before the app hears of the
            // show.
            if (currentAdapter != null && adRef.get() != null) {
                currentAdapter.detach(adRef.get().getGamInterstitialAd());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
        }
    };
}
