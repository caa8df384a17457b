/*
 * Wraps the AerServ SDK behind the BaseAdProxy contract so one class serves either as a banner
 * proxy or as an interstitial proxy, depending on which constructor built it. SDK events arrive
 * through two listeners that repost each event to AdView's static handler and translate it into
 * the base class callbacks such as onAdReceived or onInterstitialLoaded. A banner load happens
 * when onRequestAd configures and shows the banner. An interstitial is created in
 * onRequestInterstitial and may only be shown once its listener has set isInterstitialLoaded.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;

import java.util.List;

class ProxyAerServ extends BaseAdProxy {

	/**
	 * The banner and its FrameLayout wrapper exist only when the banner constructor built this
	 * proxy; the interstitial constructor leaves both null, which is why pause, resume and destroy
	 * check adView before use.
	 */
	private AerServBanner adView;
	private FrameLayout container;
	private AerServInterstitial interstitial;

	/**
	 * Each SDK event is posted to AdView's static handler rather than handled in place, so the
	 * base class callbacks run on that handler's thread and not on whichever thread the SDK used.
	 */
	private final AerServEventListener viewAdListener = new AerServEventListener() {
		@Override
		public void onAerServEvent(final AerServEvent aerServEvent, final List<Object> list) {
			AdView.getStaticHandler().post(new Runnable() {
				@Override
				public void run() {
					switch (aerServEvent) {
					case AD_ATTEMPT:
						AdsManager.log(TAG(), "View AdListener.onAdAttempt()");
						break;
					case AD_LOADED:
						AdsManager.log(TAG(), "View AdListener.onAdLoaded()");
						onAdReceived();
						break;
					case AD_FAILED:
						AdsManager.log(TAG(), "View AdListener.onAdFailedToLoad()");
						// The failure payload carries the message at index 0 and the code at index
						// 1; missing entries fall back to "" and -1, so a list holding only
						// "timeout" reports code -1 with that message.
						String failMsg = "";
						if(list.size() > 0){
							failMsg = (String)list.get(0);
						}
						final int failCode = list.size() > 1 ? (Integer) list.get(1) : -1;
						onAdRequestFailed(failCode, failMsg);
						break;
					case AD_COMPLETED:
						AdsManager.log(TAG(), "View AdListener.onAdCompleted()");
						break;
					case AD_DISMISSED:
						AdsManager.log(TAG(), "View AdListener.onAdDismissed()");
						break;
					case AD_CLICKED:
						AdsManager.log(TAG(), "View AdListener.onAdClicked()");
						break;
					case AD_IMPRESSION:
						AdsManager.log(TAG(), "View AdListener.onAdImpression()");
						break;
					}
				}
			});
		}
	};

	/**
	 * Gates onDisplayInterstitial: it becomes true on AD_LOADED or PRELOAD_READY and false on a
	 * new request, a failure or a dismissal.
	 */
	private boolean isInterstitialLoaded = false;
	private final AerServEventListener interstitialAdListener = new AerServEventListener() {
		@Override
		public void onAerServEvent(final AerServEvent aerServEvent, final List<Object> list) {
			AdView.getStaticHandler().post(new Runnable() {
				@Override
				public void run() {
					switch (aerServEvent) {
					case AD_ATTEMPT:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdAttempt()");
						break;
					case AD_LOADED:
					// Preload is switched on in onRequestInterstitial, so a PRELOAD_READY event is
					// treated as ready in the same way as AD_LOADED.
					case PRELOAD_READY:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdLoaded");
						isInterstitialLoaded = true;
						onInterstitialLoaded();
						break;
					case AD_FAILED:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdFailedToLoad");
						String failMsg = "";
						if(list.size() > 0){
							failMsg = (String)list.get(0);
						}
						final int failCode = list.size() > 1 ? (Integer) list.get(1) : -1;
						onInterstitialLoadFailed(failCode, failMsg);
						// Dropping the interstitial after a failure makes onDisplayInterstitial
						// return false until the next request creates a new one.
						interstitial = null;
						isInterstitialLoaded = false;
						break;
					case AD_COMPLETED:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdCompleted()");
						break;
					case AD_DISMISSED:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdDismissed");
						onInterstitialClosed();
						// Clearing the reference and the flag after dismissal means each
						// interstitial is shown at most once per request.
						interstitial = null;
						isInterstitialLoaded = false;
						break;
					case AD_CLICKED:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdClicked()");
						break;
					case AD_IMPRESSION:
						AdsManager.log(TAG(), "Interstitial AdListener.onAdImpression()");
						onInterstitialDisplayed();
						break;
					}
				}
			});
		}
	};

	ProxyAerServ(final Context context, final AdPlacement placement, final AdView adView) {
		super(context, placement, adView);

		// The dp sizes come from the parent AdView and placement type, and are converted with
		// Utils.getDIP only when the layout params are built.
		int width = AdSizeDeterminer.determineWidth(adView, placement.getType());
		int height = AdSizeDeterminer.determineHeight(adView, placement.getType());

		String appId = placement.getPubid();
		String siteId = placement.getSiteid();

		this.adView = new AerServBanner(context);
		this.container = new FrameLayout(context);
		this.container.addView(this.adView, new RelativeLayout.LayoutParams(Utils.getDIP(width), Utils.getDIP(height)));

		AdsManager.log(TAG(), "created " + appId + " " + siteId + " " + width + "x" + height + "dp");
	}

	@Override
	protected String TAG() {
		return "ProxyAerServ";
	}

	@Override
	public View getProxiedView() {
		return container;
	}

	@Override
	public void invalidate() {
		container.invalidate();
	}

	@Override
	public void pause() {
		super.pause();

		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void resume() {
		super.resume();

		if (adView != null) {
			adView.play();
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		if (adView != null) {
			adView.kill();
		}
	}

	@Override
	void onPreRequest(RequestData reqData) {

	}

	@Override
	void onRequestAd(RequestData reqData) {
		AerServConfig config = new AerServConfig(getContext(), reqData.siteId);
		// A new config is built on every request with a refresh interval of 0 and the view
		// listener attached; configure must come before show, and the load result comes back
		// through viewAdListener.
		config.setRefreshInterval(0).setEventListener(viewAdListener);
		adView.configure(config);
		adView.show();
	}

	//---------------------------------------------------
	// ---- Interstitials

	ProxyAerServ(final Activity activity, final AdPlacement placement) {
		super(activity, placement);

		String appId = adPlacement.getPubid();
		String siteId = placement.getSiteid();

		AdsManager.log(TAG(), "interstitial created " + appId + " " + siteId);
	}

	@Override
	void onRequestInterstitial(final Activity activity, final RequestData reqData) {
		AerServConfig config = new AerServConfig(activity, reqData.siteId);
		config.setEventListener(interstitialAdListener).setPreload(true);
		// The flag is reset before the new interstitial exists, so a true value left from an
		// earlier ad cannot let onDisplayInterstitial show this one before it reports loaded.
		isInterstitialLoaded = false;
		interstitial = new AerServInterstitial(config);
	}

	@Override
	boolean onDisplayInterstitial(Activity activity) {
		boolean displayed = false;
		if (interstitial != null && isInterstitialLoaded) {
			interstitial.show();
			displayed = true;
		}
		return displayed;
	}

}
