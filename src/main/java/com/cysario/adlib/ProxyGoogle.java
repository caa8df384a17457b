/*
 * Connects Google Mobile Ads banners and interstitials to the BaseAdProxy lifecycle. Both paths
 * build their AdRequest through buildAdRequest, which combines the location held by AdsManager
 * with the gender entry from the request's target parameters. Numeric SDK error codes are turned
 * into readable names by makeErrorMessage before they are passed on to the failure callbacks.
 * Banner lifecycle calls are forwarded to the Google AdView. The interstitial is recreated on
 * every request and cleared on failure or close.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;

class ProxyGoogle extends BaseAdProxy {
	private com.google.android.gms.ads.AdView adView;
	private InterstitialAd interstitial;

	/**
	 * Only load success and failure reach the base class; opened, closed and left-application
	 * events are logged and nothing more.
	 */
	private final AdListener bannerAdListener = new AdListener() {

		@Override
		public void onAdLoaded() {
			AdsManager.log(TAG(), "BannerAdListener.onAdLoaded()");
			onAdReceived();
		}

		@Override
		public void onAdFailedToLoad(final int errorCode) {
			AdsManager.log(TAG(), "BannerAdListener.onAdFailedToLoad()");
			onAdRequestFailed(errorCode, makeErrorMessage(errorCode));
		}

		@Override
		public void onAdClosed() {
			AdsManager.log(TAG(), "BannerAdListener.onAdClosed()");
		}

		@Override
		public void onAdLeftApplication() {
			AdsManager.log(TAG(), "BannerAdListener.onAdLeftApplication()");
		}

		@Override
		public void onAdOpened() {
			AdsManager.log(TAG(), "BannerAdListener.onAdOpened()");
		}
	};

	private final AdListener interstitialAdListener = new AdListener() {

		@Override
		public void onAdFailedToLoad(final int errorCode) {
			AdsManager.log(TAG(), "InterstitialAdListener.onAdFailedToLoad()");
			onInterstitialLoadFailed(errorCode, makeErrorMessage(errorCode));
			interstitial = null;
		}

		@Override
		public void onAdLoaded() {
			AdsManager.log(TAG(), "InterstitialAdListener.onAdLoaded()");
			onInterstitialLoaded();
		}

		@Override
		public void onAdOpened() {
			AdsManager.log(TAG(), "InterstitialAdListener.onAdOpened()");
			// The displayed callback comes from onAdOpened, not from onDisplayInterstitial, so it
			// fires only once the SDK has actually opened the ad.
			onInterstitialDisplayed();
		}

		@Override
		public void onAdClosed() {
			AdsManager.log(TAG(), "InterstitialAdListener.onAdClosed()");
			onInterstitialClosed();
			interstitial = null;
		}

		@Override
		public void onAdLeftApplication() {
			AdsManager.log(TAG(), "InterstitialAdListener.onAdLeftApplication()");

		}
	};

	/**
	 * Maps the four known AdRequest codes to their constant names and any other code to its
	 * decimal text, so a code of 7 becomes "7".
	 */
	private String makeErrorMessage(final int errorCode) {
		String errorMsg;
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorMsg = "ERROR_CODE_INTERNAL_ERROR";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorMsg = "ERROR_CODE_INVALID_REQUEST";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorMsg = "ERROR_CODE_NETWORK_ERROR";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorMsg = "ERROR_CODE_NO_FILL";
			break;
		default:
			errorMsg = String.valueOf(errorCode);
			break;
		}
		return errorMsg;
	}

	private AdRequest buildAdRequest(final SimpleArrayMap<String, String> targetParams) {
		AdRequest.Builder builder = new AdRequest.Builder();
		// A location is attached only when AdsManager has one; without it the request carries no
		// location.
		Location curLocation = AdsManager.from(getContext()).getLocation();

		if (curLocation != null) {
			builder = builder.setLocation(curLocation);
		}

		if (targetParams != null) {
			// remove changes the caller's map: the GEOLOCATION and GENDER keys are gone after this
			// call, so passing the same map again sends no gender.
			targetParams.remove("GEOLOCATION");
			String gender = targetParams.remove("GENDER");
			if (!TextUtils.isEmpty(gender)) {
				// Only the first character is checked, and the check is case-sensitive: "male"
				// sets GENDER_MALE, "female" sets GENDER_FEMALE, but "Male" sets no gender.
				if (gender.startsWith("m")) {
					builder.setGender(AdRequest.GENDER_MALE);
				} else if (gender.startsWith("f")) {
					builder.setGender(AdRequest.GENDER_FEMALE);
				}
			}
		}

		return builder.build();
	}

	ProxyGoogle(Context context, AdPlacement placement, AdView adViewWrapper) {
		super(context, placement, adViewWrapper);
		// The SDK's FULL_WIDTH and AUTO_HEIGHT constants are passed to AdSizeDeterminer as a third
		// argument, and the resulting values feed the custom AdSize below.
		int width = AdSizeDeterminer.determineWidth(adViewWrapper, placement.getType(), AdSize.FULL_WIDTH);
		int height = AdSizeDeterminer.determineHeight(adViewWrapper, placement.getType(), AdSize.AUTO_HEIGHT);

		this.adView = new com.google.android.gms.ads.AdView(getContext());
		this.adView.setAdUnitId(placement.getSiteid());
		this.adView.setAdListener(bannerAdListener);
		this.adView.setAdSize(new AdSize(width, height));
		AdsManager.log(TAG(), "created " + placement.getSiteid() + " | " + width + "x" + height + "dp");
	}

	@Override
	protected String TAG() {
		return "ProxyGoogle";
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
	public void resume() {
		super.resume();
		this.adView.resume();
	}

	@Override
	public void pause() {
		super.pause();
		this.adView.pause();
	}

	@Override
	public void destroy() {
		super.destroy();
		this.adView.destroy();
	}

    @Override
    void onPreRequest(RequestData request) {
    }

	@Override
	void onRequestAd(RequestData request) {
		// The load result comes back through bannerAdListener, which calls onAdReceived or
		// onAdRequestFailed.
		adView.loadAd(buildAdRequest(request.targetParams));
	}

	// ----------------------------------
	// ---- INTERSTITIALS
	
    ProxyGoogle(Activity activity, AdPlacement placement) {
		super(activity, placement);
		
    	AdsManager.log(TAG(), "interstitial created " + placement.getSiteid());
	}

	@Override
	void onRequestInterstitial(Activity activity,RequestData request) {
		// A new InterstitialAd is built for every request, using the ad unit from the request's
		// siteId rather than from the placement.
		this.interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(request.siteId);
    	interstitial.setAdListener(interstitialAdListener);
    	interstitial.loadAd(buildAdRequest(request.targetParams));
	}

	@Override
	boolean onDisplayInterstitial(Activity activity) {
    	boolean displayed = false;
    	// Returns false when no interstitial exists or it is still loading; a failed or closed
    	// interstitial has already been set to null by its listener.
    	if (interstitial != null && interstitial.isLoaded()) {
    		interstitial.show();
    		displayed = true;
    	}
    	return displayed;
	}
}
