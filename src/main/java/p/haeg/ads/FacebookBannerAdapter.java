/*
 * Wraps a Facebook banner AdView and places bannerListener in front of the app's AdListener. When
 * the wrapped view reports a load, the previous banner adapter is released, and a new one is built
 * through AdapterFactory and attached to the view. Every callback then goes on to the app listener
 * when one is set.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

public class FacebookBannerAdapter extends AbstractAdWrapper<AdView> {

	public final AdListener bannerListener = new AdListener() {
		@Override
		public void onError(Ad ad, AdError adError) {
			if (userListener != null) {
				userListener.onError(ad, adError);
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			// Loads reported for any other Ad are ignored entirely, including the app callback, so
			// only the wrapped view triggers tracking.
			if (ad != null && ad.equals(adRef.get())) {
				FacebookBannerAdapter.this.releaseAdapter();
				AdSdk sdk = AdSdk.FACEBOOK;
				currentAdapter = AdapterFactory.createBannerAdapter(sdk, true, sdk.getLowerCaseName(), parent, listener,
						createAdData(adRef.get(), null, null), adRef.get(), null);
				currentAdapter.attach(adRef.get());

				if (userListener != null) {
					userListener.onAdLoaded(ad);
				}
			}
		}

		@Override
		public void onAdClicked(Ad ad) {
			if (userListener != null) {
				userListener.onAdClicked(ad);
			}
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			if (userListener != null) {
				userListener.onLoggingImpression(ad);
			}
		}
	};

	public final AdListener userListener;

	public FacebookBannerAdapter(AdVerificationReporter config, AHListener listener, AdListener userListener, AdView adapter) {
		super(config, listener, adapter, AdFormat.BANNER);
		this.userListener = userListener;
		destroy();
	}

	@Override
	public Object getAdObject() {
		return bannerListener;
	}

	/**
	 * Only container is read. Its placement id becomes the third AdInfo argument.
	 */
	public AdInfo createAdData(AdView container, String response, Object ad) {
		return new AdInfo(AdSdk.FACEBOOK, container, container.getPlacementId());
	}

	@Override
	public void releaseResources() {

	}

	@Override
	public void resumeAdState() {

	}

}
