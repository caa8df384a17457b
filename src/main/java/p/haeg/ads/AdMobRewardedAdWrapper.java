/*
 * Puts this wrapper between an AdMob rewarded ad and the app's own load and full-screen callbacks.
 * The adLoadCallback field is what getAd and getAdObject return. When its onAdLoaded fires, the
 * loaded ad is stored on the wrapped holder and an adapter is built from the winning mediation
 * response. That adapter is attached on a background executor. Afterwards, on the main thread, the
 * app's load callback runs and the ad's current full-screen callback is saved into
 * fullScreenCallback. resumeAdState then installs fullScreenListener in its place, and release
 * puts the saved callback back on the ad.
 */
package p.haeg.ads;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mbrg.adapter.custom.rewardbetaadapter.AdmobNewRewardVideoAdapter;

public class AdMobRewardedAdWrapper extends AbstractAdWrapper<AHAdMobRewardedAd> {

    /**
     * Installed on the ad by resumeAdState; every event is passed on to fullScreenCallback, the
     * callback the ad carried before this listener replaced it.
     */
    public final FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dismissal ends the ad's life here. The adapter is dropped first, then the event is
            // forwarded, then this listener is unhooked and the holder's ad is cleared so a shown
            // ad is not kept.
            releaseAdapter();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }
            AHAdMobRewardedAd ad = adRef.get();
            if (ad != null && ad.getAdMobRewardedAd() != null) {
                ad.getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (ad != null) {
                ad.setRewardedAd(null);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            // A failed show clears the holder the same way as dismissal, but releaseAdapter is not
            // called here.
            AHAdMobRewardedAd ad = adRef.get();
            if (ad != null && ad.getAdMobRewardedAd() != null) {
                ad.getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (ad != null) {
                ad.setRewardedAd(null);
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
            AHAdMobRewardedAd ad = adRef.get();
            // Once the ad is on screen, the adapter detaches from the AdMob ad object it was
            // attached to after loading.
            if (currentAdapter != null && ad != null) {
                currentAdapter.detach(ad.getAdMobRewardedAd());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
        }
    };

    public RewardedAdLoadCallback loadCallback;
    public FullScreenContentCallback fullScreenCallback;

    public final RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);
            // Any adapter from an earlier load is released before a new one is built for this ad.
            releaseAdapter();
            if (adRef.get() == null) {
                return;
            }
            adRef.get().setRewardedAd(rewardedAd);
            String includedSdkName = null;
            // The first adapter response with no error and a non-empty class name counts as the
            // network that served the ad. If none matches, the plain AdMobAdWrapper is used
            // instead.
            for (AdapterResponseInfo adapterResponse : rewardedAd.getResponseInfo().getAdapterResponses()) {
                if (adapterResponse.getAdError() == null && !TextUtils.isEmpty(adapterResponse.getAdapterClassName())) {
                    includedSdkName = adapterResponse.getAdapterClassName();
                    break;
                }
            }
            if (includedSdkName != null) {
                // adWrapper is filled from the response info and bidding winner before the factory
                // reads hasResponseId from it.
                AdInfo adWrapper = createAdInfo(adRef.get(), null, null);
                MediationResponseUtils.passMediationCredentials(rewardedAd.getResponseInfo(), adWrapper);
                MediationResponseUtils.forwardBiddingWinner(rewardedAd, adWrapper, includedSdkName);
                currentAdapter = AdapterFactory.createRewardedAdapter(AdSdk.ADMOB, adWrapper.hasResponseId(), includedSdkName, parent, listener, adWrapper, rewardedAd);
            } else {
                currentAdapter = new AdMobAdWrapper(parent, listener, null, createAdInfo(adRef.get(), null, null), rewardedAd);
            }

            // The attach runs through the app executor, and only once it completes is the
            // follow-up posted to the main thread. resolveSdkAd may swap in an inner adapter
            // object for the SDK.
            AppExecutor.getInstance().runWithCallback(new SafeCallable(() -> {
                if (currentAdapter != null) {
                    currentAdapter.attach(resolveSdkAd(
                            currentAdapter.getSdk(),
                            adRef.get().getAdMobRewardedAd()));
                }
                return null;
            }), (t) -> AppUtils.runOnMainOrPost(() -> {
                if (loadCallback != null) {
                    loadCallback.onAdLoaded(rewardedAd);
                }
                // The callback the app set on the ad is saved before resumeAdState replaces it. If
                // the order were reversed, fullScreenCallback would point at fullScreenListener
                // itself and forward to itself.
                fullScreenCallback = rewardedAd.getFullScreenContentCallback();
                resumeAdState();
            }));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (loadCallback != null) {
                loadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public AdMobRewardedAdWrapper(AdVerificationReporter parent, AHListener listener, AHAdMobRewardedAd adMobRewardedAd, RewardedAdLoadCallback loadCallback) {
        super(parent, listener, adMobRewardedAd, AdFormat.REWARDED);
        this.loadCallback = loadCallback;
    }

    @Override
    public void releaseResources() {
        // nothing here
    }

    @Override
    public void resumeAdState() {
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
            adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenListener);
        }
    }

    @Override
    public void release() {
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
            // Hands the app's saved callback back to the ad before base cleanup, so events stop
            // passing through this wrapper.
            adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenCallback);
        }
        super.release();
        loadCallback = null;
    }

    @Override
    public Object getAd() {
        return getAdObject();
    }

    @Override
    public Object getAdObject() {
        // Returns the load callback rather than a loaded ad; getAd does the same.
        return adLoadCallback;
    }

    /**
     * cid and payload are ignored. The ad unit id is read from the loaded ad, so
     * getAdMobRewardedAd must already be non-null when this is called.
     */
    public AdInfo createAdInfo(AHAdMobRewardedAd ad, String cid, Object payload) {
        return new AdInfo(AdSdk.ADMOB, ad.getAdMobRewardedAd(), ad.getAdMobRewardedAd().getAdUnitId());
    }

    /**
     * For MINTEGRAL, when that adapter class is on the classpath, the object graph under ad is
     * searched up to depth 9 for an AdmobNewRewardVideoAdapter. Activity and Application objects
     * are skipped, and ad is kept if nothing is found. Every other SDK returns ad unchanged.
     */
    public final Object resolveSdkAd(AdSdk sdk, Object ad) {
        switch (sdk) {
            case MINTEGRAL:
                if (AppUtils.isClassPresent("com.mbrg.adapter.custom.rewardbetaadapter.AdmobNewRewardVideoAdapter")) {
                    Object adapterRef = ActivityFinder.findInstanceExcluding(AdmobNewRewardVideoAdapter.class, ad, new Class[]{Activity.class, Application.class}, 9);
                    ad = adapterRef != null ? adapterRef : ad;
                }
            // MINTEGRAL has no break and falls through here, returning the possibly replaced ad.
            default:
                return ad;
        }
    }
}
