/*
 * Wraps a Unity Ads BannerView by swapping the view's listener for bannerListener and forwarding
 * to the listener the app had set. releaseResources saves the app's listener, resumeAdState
 * installs bannerListener, and release puts the app's listener back before the base cleanup. Each
 * banner load replaces the previous UnityBannerAdapter with a new one attached to the loaded view.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;

public class UnityBannerAdWrapper extends AbstractAdWrapper<BannerView> {

	public BannerView.IListener userListener = null;

	public final BannerView.IListener bannerListener = new BannerView.IListener() {
		@Override
		public void onBannerLoaded(BannerView bannerView) {
			releaseAdapter();
			currentAdapter = new UnityBannerAdapter(parent, listener, null, createAdData(bannerView, null, null), bannerView);
			currentAdapter.attach(bannerView);

			if (userListener != null) {
				userListener.onBannerLoaded(bannerView);
			}
		}

		@Override
		public void onBannerClick(BannerView bannerView) {
			if (userListener != null) {
				userListener.onBannerClick(bannerView);
			}
		}

		@Override
		public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
			if (userListener != null) {
				userListener.onBannerFailedToLoad(bannerView, bannerErrorInfo);
			}
		}

		@Override
		public void onBannerLeftApplication(BannerView bannerView) {
			if (userListener != null) {
				userListener.onBannerLeftApplication(bannerView);
			}
		}
	};

	public UnityBannerAdWrapper(AdVerificationReporter parent, AHListener listener, BannerView adSource) {
		super(parent, listener, adSource, AdFormat.BANNER);
		destroy();
	}

	@Override
	public Object getAdObject() {
		// Returns null because bannerListener is installed directly on the view rather than handed
		// out.
		return null;
	}

	@Override
	public void releaseResources() {
		// Must run before resumeAdState. After the swap, getListener returns bannerListener and
		// the app listener would be lost. Unlike the other methods here, this one requires adRef
		// to hold a view.
		userListener = adRef.get().getListener();
	}

	@Override
	public void resumeAdState() {
		if (adRef != null && adRef.get() != null) {
			adRef.get().setListener(bannerListener);
		}
	}

	public AdInfo createAdData(BannerView bannerView, String response, Object ad) {
		return new AdInfo(AdSdk.UNITY, bannerView, bannerView.getPlacementId());
	}

	@Override
	public void release() {
		// The app listener is restored first so the view stops calling into this wrapper once the
		// wrapper is released.
		if (adRef != null && adRef.get() != null) {
			adRef.get().setListener(userListener);
		}
		super.release();
	}
}
