/*
 * Wraps a Google Ad Manager rewarded ad so the engine can follow it from load to close. On load,
 * loadListener stores the RewardedAd in the wrapper and picks the first adapter response that has
 * no error and a class name. It builds a network-specific adapter for that name, or an AdMob
 * wrapper when none qualifies, and attaches it on the executor. Then, on the main thread, it
 * forwards onAdLoaded to the app, saves the app's full-screen callback and installs
 * fullScreenListener, which forwards each event to that saved callback. release puts the saved
 * callback back and drops the load callback.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class GamRewardedAdapter extends AbstractAdWrapper<AHGamRewardedAd> {

    /**
     * The app's load callback; once release clears it, load results are no longer passed on.
     */
    public RewardedAdLoadCallback rewardedLoadCallback;
    /**
     * The app's own full-screen callback, saved so events can be forwarded to it and so release
     * can restore it on the ad.
     */
    public FullScreenContentCallback fullScreenCallback;

    public GamRewardedAdapter(AdVerificationReporter parent, AHListener listener, AHGamRewardedAd ad, RewardedAdLoadCallback loadCallback) {
        super(parent, listener, ad, AdFormat.REWARDED);
        this.rewardedLoadCallback = loadCallback;
    }

    public final RewardedAdLoadCallback loadListener = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);
            // Drops any adapter from an earlier load before a new one is built.
            releaseAdapter();
            // Without a wrapper nothing is forwarded, not even the app's onAdLoaded.
            if (adRef.get() == null) return;
            adRef.get().setRewardedAd(rewardedAd);
            String propAdapterName = null;

            // Example: responses [A with an error, B with no error named "X", C] select "X", and
            // the loop stops at the first entry that qualifies.
            for (AdapterResponseInfo adInfo : rewardedAd.getResponseInfo().getAdapterResponses()) {
                if (adInfo.getAdError() == null && !TextUtils.isEmpty(adInfo.getAdapterClassName())) {
                    propAdapterName = adInfo.getAdapterClassName();
                    break;
                }
            }

            if (propAdapterName != null) {
                AdInfo unitData = createAdInfo(adRef.get(), null, null);
                MediationResponseUtils.passMediationCredentials(rewardedAd.getResponseInfo(), unitData);
                MediationResponseUtils.forwardBiddingWinner(rewardedAd, unitData, propAdapterName);
                currentAdapter = AdapterFactory.createRewardedAdapter(AdSdk.GAM, unitData.hasResponseId(), propAdapterName, parent, listener, unitData, rewardedAd);
            } else {
                currentAdapter = new AdMobAdWrapper(parent, listener, null, createAdInfo(adRef.get(), null, null), rewardedAd);
            }
            // Attaching runs on the executor; the app's callback and the listener swap run only
            // after it finishes, posted to the main thread.
            AppExecutor.getInstance().runWithCallback(new SafeCallable<>(() -> {
                if (currentAdapter != null) {
                    currentAdapter.attach(rewardedAd);
                }
                return null;
            }), result -> AppUtils.runOnMainOrPost(() -> {
                if (rewardedLoadCallback != null) rewardedLoadCallback.onAdLoaded(rewardedAd);
                // Read after the app's onAdLoaded so a callback the app sets there is captured
                // before resumeAdState replaces it with fullScreenListener.
                fullScreenCallback = rewardedAd.getFullScreenContentCallback();
                resumeAdState();
            }));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (rewardedLoadCallback != null) rewardedLoadCallback.onAdFailedToLoad(loadAdError);
        }
    };

    public final FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // The adapter is released on dismissal, before the app hears of it.
            releaseAdapter();
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdDismissedFullScreenContent();
            }

            // Clearing the ad's callback and then dropping the ad from the wrapper ends this show
            // session; the same cleanup follows a failed show.
            if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
                adRef.get().getGamRewardedAd().setFullScreenContentCallback(null);
            }
            adRef.get().setRewardedAd(null);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
                adRef.get().getGamRewardedAd().setFullScreenContentCallback(null);
            }
            adRef.get().setRewardedAd(null);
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
            // The adapter is detached from the ad as soon as it is shown, before the app is told.
            if (currentAdapter != null && adRef.get() != null) {
                currentAdapter.detach(adRef.get().getGamRewardedAd());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
            }
        }
    };

    @Override
    public Object getAdObject() {
        // getAdObject and getAd both return the load callback proxy, not the ad.
        return loadListener;
    }

    @Override
    public Object getAd() {
        return getAdObject();
    }

    @Override
    public void resumeAdState() {
        // Installs the proxy on the underlying ad; release reverses this by restoring
        // fullScreenCallback.
        if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
            adRef.get().getGamRewardedAd().setFullScreenContentCallback(fullScreenListener);
        }
    }

    public AdInfo createAdInfo(AHGamRewardedAd wrapper, String adId, Object id) {
        // adId and id are unused; the unit id comes from the RewardedAd in the wrapper, which
        // onAdLoaded stores before it calls this.
        return new AdInfo(AdSdk.GAM, wrapper, wrapper.getGamRewardedAd().getAdUnitId());
    }

    @Override
    public void release() {
        if (adRef.get() != null && adRef.get().getGamRewardedAd() != null) {
            // Puts the app's own callback back on the ad before the base class releases the rest.
            adRef.get().getGamRewardedAd().setFullScreenContentCallback(fullScreenCallback);
        }
        super.release();
        rewardedLoadCallback = null;
    }

    @Override
    public void releaseResources() {

    }
}
