/*
 * Wraps an AdColony banner so that each filled request gets a fresh AdColonyAdHolder, while every
 * callback still reaches the app's own listener. The wrapper exposes adColonyListener as its ad
 * object, so AdColony reports into it. On fill it stores the view on the wrapped banner, drops any
 * previous holder, builds a new one and attaches the view. Close stops the current holder, and the
 * other events only pass through.
 */
package p.haeg.ads;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.adcolony.banner.AdColonyBannerWrapper;

public class AdColonyBannerAdapter extends AbstractAdWrapper<AdColonyBannerWrapper> {

	public final AdColonyAdViewListener adColonyListener = new AdColonyAdViewListener() {
		@Override
		public void onRequestFilled(AdColonyAdView ad) {
			// The view must be stored before createAdData runs, because createAdData reads the
			// zone id through getAdColonyAdView().
			adRef.get().setAdColonyAdView(ad);
			// Releasing first keeps one live holder per banner, so a refill replaces the previous
			// holder instead of leaving two tracking.
			releaseAdapter();
			currentAdapter = new AdColonyAdHolder(parent, listener, null, createAdData(adRef.get(), null, null), ad, adRef.get().getContainer());
			if (currentAdapter != null) {
				currentAdapter.attach(ad);
			}

			// The app listener is called only after the holder is attached. With a null
			// userListener the callback ends here.
			if (userListener != null) {
				userListener.onRequestFilled(ad);
			}
		}

		@Override
		public void onRequestNotFilled(AdColonyZone zone) {
			super.onRequestNotFilled(zone);
			if (userListener != null) {
				userListener.onRequestNotFilled(zone);
			}
		}

		@Override
		public void onOpened(AdColonyAdView ad) {
			super.onOpened(ad);
			if (userListener != null) {
				userListener.onOpened(ad);
			}
		}

		@Override
		public void onClosed(AdColonyAdView ad) {
			super.onClosed(ad);
			if (currentAdapter != null) {
				currentAdapter.onStop();
			}
			if (userListener != null) {
				userListener.onClosed(ad);
			}
		}

		@Override
		public void onLeftApplication(AdColonyAdView ad) {
			super.onLeftApplication(ad);
			if (userListener != null) {
				userListener.onLeftApplication(ad);
			}
		}

		@Override
		public void onClicked(AdColonyAdView ad) {
			super.onClicked(ad);
			if (userListener != null) {
				userListener.onClicked(ad);
			}
		}
	};

	public final AdColonyAdViewListener userListener;

	public AdColonyBannerAdapter(AdVerificationReporter config, AHListener listener, AdColonyAdViewListener userListener, AdColonyBannerWrapper adapter) {
		super(config, listener, adapter, AdFormat.BANNER);
		this.userListener = userListener;
		destroy();
	}

	@Override
	public Object getAdObject() {
		return adColonyListener;
	}

	/**
	 * Only bannerAd is read, and its view must already be set. The view's zone id becomes the
	 * third AdInfo argument.
	 */
	public AdInfo createAdData(AdColonyBannerWrapper bannerAd, String response, Object ad) {
		return new AdInfo(AdSdk.ADCOLONY, bannerAd.getContainer(), bannerAd.getAdColonyAdView().getZoneId());
	}

	@Override
	public void releaseResources() {}

	@Override
	public void resumeAdState() {}
}
