/*
 * Adapts the Amazon mobile ads SDK to the BaseAdProxy contract, with one constructor for banner
 * proxies and another for interstitial proxies. Both constructors register the placement's pubid
 * as the Amazon app key before any load. Banner results come through viewAdListener and
 * interstitial results through interstitialAdListener, and each forwards them to the matching base
 * class callbacks. The interstitial reference is replaced on every request and cleared on failure
 * or dismissal, and onDisplayInterstitial checks it before showing anything.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

class ProxyAmazon extends BaseAdProxy {
	private AdLayout adView;
	private InterstitialAd interstitial;

	/**
	 * Builds fresh targeting options with geolocation enabled for every load, and both the banner
	 * and the interstitial paths use it.
	 */
	private AdTargetingOptions getTargetingOptions() {
		AdTargetingOptions adTargets = new AdTargetingOptions();
		adTargets.enableGeoLocation(true);
		return adTargets;
	}

	private final AdListener viewAdListener = new AdListener() {
		public void onAdLoaded(final Ad ad, final AdProperties adProps) {
			AdsManager.log(TAG(), "View AdListener.onAdLoaded()");
			onAdReceived();
		}

		public void onAdFailedToLoad(final Ad ad, final AdError error) {
			AdsManager.log(TAG(), "View AdListener.onAdFailedToLoad()");
			// The reported fail code is the ordinal of the AdError code enum; a null error is
			// reported as code -1 with a null message.
			if (error != null) {
				onAdRequestFailed(error.getCode().ordinal(), error.getMessage());
			} else {
				onAdRequestFailed(-1, null);
			}
		}

		public void onAdExpanded(final Ad ad) {
			AdsManager.log(TAG(), "View AdListener.onAdExpanded()");
		}

		public void onAdCollapsed(final Ad ad) {
			AdsManager.log(TAG(), "View AdListener.onAdCollapsed()");
		}

		@Override
		public void onAdDismissed(final Ad ad) {
			AdsManager.log(TAG(), "View AdListener.onAdDismissed()");
		}
	};

	private final AdListener interstitialAdListener = new AdListener() {
		@Override
		public void onAdLoaded(final Ad ad, final AdProperties adProps) {
			AdsManager.log(TAG(), "Interstitial AdListener.onAdLoaded");
			onInterstitialLoaded();
		}

		@Override
		public void onAdFailedToLoad(final Ad ad, final AdError error) {
			AdsManager.log(TAG(), "Interstitial AdListener.onAdFailedToLoad");
			onInterstitialLoadFailed(error.getCode().ordinal(), error.getMessage());
			// Dropping the failed interstitial makes onDisplayInterstitial return false until the
			// next request.
			interstitial = null;
		}

		@Override
		public void onAdExpanded(final Ad ad) {
			AdsManager.log(TAG(), "Interstitial AdListener.onAdExpanded");
		}

		@Override
		public void onAdCollapsed(final Ad ad) {
			AdsManager.log(TAG(), "Interstitial AdListener.onAdCollapsed");
		}

		@Override
		public void onAdDismissed(final Ad ad) {
			AdsManager.log(TAG(), "Interstitial AdListener.onAdDismissed");
			onInterstitialClosed();
			interstitial = null;
		}
	};

	ProxyAmazon(Context context, AdPlacement placement, AdView parent) {
		super(context, placement, parent);

		int width = AdSizeDeterminer.determineWidth(parent, placement.getType());
		int height = AdSizeDeterminer.determineHeight(parent, placement.getType());

		String appId = placement.getPubid();
		// AdRegistration.setAppKey is a static SDK call, so each proxy built here sets the key for
		// the whole process to this placement's pubid.
		AdRegistration.setAppKey(appId);

		// disableScaling keeps the banner at exactly the computed width and height instead of
		// letting the SDK scale it.
		final AdSize adSize = new AdSize(width, height).disableScaling();
		adView = new AdLayout(context, adSize);
		adView.setListener(viewAdListener);

		AdsManager.log(TAG(), "created " + appId + " " + width + "x" + height + "dp");
	}

	@Override
	protected String TAG() {
		return "ProxyAmazon";
	}

	@Override
	public View getProxiedView() {
		return adView;
	}

	@Override
	public void invalidate() {
		adView.invalidate();
	}

	@Override
	void onPreRequest(RequestData request) {
	}

	@Override
	void onRequestAd(RequestData request) {
		adView.loadAd(getTargetingOptions());
	}

	// ---------------------------------------
	// ---- INTERSTITIALS

	ProxyAmazon(Activity activity, AdPlacement placement) {
		super(activity, placement);
		String appId = adPlacement.getPubid();
		AdRegistration.setAppKey(appId);

		AdsManager.log(TAG(), "interstitial created " + appId);
	}

	@Override
	void onRequestInterstitial(Activity activity, RequestData request) {
		// A new InterstitialAd is created for every request, and its listener is set before loadAd
		// so the load callbacks reach this proxy.
		this.interstitial = new InterstitialAd(activity);
		interstitial.setListener(interstitialAdListener);
		
		interstitial.loadAd(getTargetingOptions());
	}

	@Override
	boolean onDisplayInterstitial(Activity activity) {
		boolean displayed = false;
		// Returns true whenever the ad was ready, even if showAd then returns false;
		// onInterstitialDisplayed fires only when showAd succeeds.
		if (interstitial != null && interstitial.isReady()) {
			if (interstitial.showAd()) {
				onInterstitialDisplayed();
			}
			displayed = true;
		}
		return displayed;
	}

}
