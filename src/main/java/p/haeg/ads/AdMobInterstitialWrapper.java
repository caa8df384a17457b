/*
 * Sits between an AdMob interstitial and the publisher's callbacks. getAdObject hands out
 * adMobLoadCallback. On a successful load, that callback stores the ad, builds an AdInfo and an
 * adapter, and attaches the adapter off the main thread. Back on the main thread it forwards
 * onAdLoaded, saves the ad's own full-screen callback and installs fullScreenListener in its
 * place. That listener forwards every full-screen event to the saved callback, and release puts
 * the saved callback back on the ad.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mbrg.adapter.custom.interstitialvideoanativedapter.MBridgeCustomAdapterInterstitialVideoNative;

public class AdMobInterstitialWrapper extends AbstractAdWrapper<AHAdMobInterstitialAd> {

	/**
	 * Publisher's load callback that adMobLoadCallback forwards to; release sets it to null, after
	 * which load results go nowhere.
	 */
	public InterstitialAdLoadCallback loadCallback = null;
	/**
	 * The callback the loaded ad carried before fullScreenListener replaced it; the listener
	 * forwards to it and release reinstalls it.
	 */
	public FullScreenContentCallback fullScreenCallback;

	public AdMobInterstitialWrapper(AdVerificationReporter adVerificationReporter, AHListener listener,
									AHAdMobInterstitialAd ad, InterstitialAdLoadCallback loadCallback) {
		super(adVerificationReporter, listener, ad, AdFormat.INTERSTITIAL);
		this.loadCallback = loadCallback;
		destroy();
	}

	@Override
	public void resumeAdState() {
		// Returns without effect until a wrapped ad holding a loaded interstitial exists.
		if (adRef.get() == null || adRef.get().getAdMobInterstitialAd() == null) return;
		adRef.get().getAdMobInterstitialAd().setFullScreenContentCallback(fullScreenListener);
	}

	@Override
	public void releaseResources() {
	}

	@Override
	public void release() {
		// The ad's own callback is restored before super.release, so the ad reports straight to
		// the publisher once the wrapper lets go.
		if (adRef.get() != null && adRef.get().getAdMobInterstitialAd() != null) {
			//restore original object listener
			adRef.get().getAdMobInterstitialAd().setFullScreenContentCallback(fullScreenCallback);
		}
		super.release();
		this.loadCallback = null;
	}

	public final InterstitialAdLoadCallback adMobLoadCallback = new InterstitialAdLoadCallback() {
		@Override
		public void onAdLoaded(InterstitialAd interstitialAd) {
			super.onAdLoaded(interstitialAd);
			// With the wrapped ad collected there is nothing to attach to, so only the adapter is
			// released and loadCallback is not told.
			if (adRef.get() == null) {
				releaseAdapter();
				return;
			}
			AppUtils.runOnMainOrPost(() -> {
				releaseAdapter();
				adRef.get().setInterstitialAd(interstitialAd);

				// The adapter is keyed on the class name of the mediation adapter that served the
				// ad, with the AdMob SDK name as the fallback.
				String responseId = interstitialAd != null ? interstitialAd.getResponseInfo().getMediationAdapterClassName() : AdSdk.ADMOB.getName();
				AdInfo ad = createAdInstance(adRef.get(), null, null);

				MediationResponseUtils.passMediationCredentials(interstitialAd.getResponseInfo(), ad);
				MediationResponseUtils.forwardBiddingWinner(interstitialAd, ad, responseId);

				currentAdapter = AdapterFactory.createInterstitialAdapter(AdSdk.ADMOB, ad.hasResponseId(), responseId, parent,
						listener, ad, adRef.get().getAdMobInterstitialAd());
				// Attaching runs on the app executor, and the publisher hears onAdLoaded only
				// after it finishes, so the adapter is attached by then.
				AppExecutor.getInstance().runWithCallback(new SafeCallable(() -> {
					if (currentAdapter != null) {
						currentAdapter.attach(resolveAdObject(currentAdapter.getSdk(), adRef.get().getAdMobInterstitialAd()));
					}
					return null;
				}), result -> AppUtils.runOnMainOrPost(() -> {
					if (loadCallback != null) {
						loadCallback.onAdLoaded(interstitialAd);
					}
					// Must be read before resumeAdState overwrites it; in the other order
					// fullScreenCallback would point at fullScreenListener itself and forwarding
					// would loop.
					fullScreenCallback = interstitialAd.getFullScreenContentCallback();
					resumeAdState();
				}));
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

	public final FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			super.onAdDismissedFullScreenContent();
			// After dismissal the adapter is released, the publisher notified, then the ad's
			// callback and stored interstitial cleared.
			releaseAdapter();
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdDismissedFullScreenContent();
			}
			if (adRef.get() != null && adRef.get().getAdMobInterstitialAd() != null) {
				adRef.get().getAdMobInterstitialAd().setFullScreenContentCallback(null);
			}
			if (adRef.get() != null) adRef.get().setInterstitialAd(null);
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
			}
			if (adRef.get() != null && adRef.get().getAdMobInterstitialAd() != null) {
				adRef.get().getAdMobInterstitialAd().setFullScreenContentCallback(null);
			}
			if (adRef.get() != null) adRef.get().setInterstitialAd(null);
		}

		@Override
		public void onAdShowedFullScreenContent() {
			super.onAdShowedFullScreenContent();
			if (currentAdapter != null && adRef.get() != null) {
				// The adapter is detached as soon as the ad is on screen, before the publisher
				// hears of the show.
				currentAdapter.detach(adRef.get().getAdMobInterstitialAd());
			}
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdShowedFullScreenContent();
			}
		}

		@Override
		public void onAdImpression() {
			super.onAdImpression();
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdImpression();
			}
		}
	};

	public AdInfo createAdInstance(AHAdMobInterstitialAd adInstance, String methodName, Object extra) {
		return new AdInfo(AdSdk.ADMOB, adInstance.getAdMobInterstitialAd(), adInstance.getAdMobInterstitialAd().getAdUnitId());
	}

	@Override
	public Object getAdObject() {
		return adMobLoadCallback;
	}

	/**
	 * For Mintegral, it searches up to six levels into extension for the Mintegral custom
	 * interstitial adapter and returns it if found; any other SDK or a failed search yields
	 * extension.
	 */
	public final Object resolveAdObject(AdSdk sdk, Object extension) {
		Object primary = null;
		switch (sdk) {
			case MINTEGRAL:
				if (AppUtils.isClassPresent("com.mbrg.adapter.custom.interstitialvideoanativedapter.MBridgeCustomAdapterInterstitialVideoNative")) {
					primary = ActivityFinder.findInstanceWithDepth(MBridgeCustomAdapterInterstitialVideoNative.class, extension, 6);
					if (primary != null) return primary;
				}
				break;
		}
		return extension;
	}

}
