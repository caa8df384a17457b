/*
 * Wraps a Chartboost banner so its events pass through an internal listener. releaseResources
 * looks up the app's own banner listener inside the view, using a depth value from the bid config.
 * resumeAdState installs internalListener on the banner, and release puts the found listener back.
 * On each successful show, internalListener attaches a new ChartboostBannerVerifier to the banner,
 * and each callback is forwarded to the app listener when one was found.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.chartboost.sdk.ChartboostBanner;
import com.chartboost.sdk.ChartboostBannerListener;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostClickError;
import com.chartboost.sdk.Events.ChartboostClickEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;

public class ChartboostBannerAdapter extends AbstractAdWrapper<ChartboostBanner> {

	/**
	 * Set by initAdapterHelper in the constructor. releaseResources reads the listener search
	 * depth from it, so it must be set before that call.
	 */
	public BidConfig adapterHelper;

	public ChartboostBannerAdapter(AdVerificationReporter parent, AHListener listener, ChartboostBanner adView) {
		super(parent, listener, adView, AdFormat.BANNER);
		initAdapterHelper();
		destroy();
	}

	/**
	 * The app's listener found on the banner. It stays null until releaseResources runs, and each
	 * forwarding call checks for null.
	 */
	public ChartboostBannerListener externalListener = null;

	@Override
	public void releaseResources() {
		Object adView = adRef.get();
		Integer vft = adapterHelper.getListenerConfig().getActualMd(AdSdk.CHARTBOOST, AdFormat.BANNER);
		// Searches the banner object for a ChartboostBannerListener instance, passing the depth
		// value configured for Chartboost banners.
		externalListener = ActivityFinder.findInstanceWithDepth(ChartboostBannerListener.class, adView, vft);
	}

	@Override
	public void resumeAdState() {
		if (adRef != null && adRef.get() != null) {
			adRef.get().setListener(internalListener);
		}
	}

	public final void initAdapterHelper() {
		adapterHelper = (BidConfig) AdapterManager.getInstance().getAdapter(
				AdSdk.CHARTBOOST,
				AdFormat.BANNER
		);
	}

	/**
	 * unitId and argument are ignored; the AdInfo carries only the SDK tag and the view.
	 */
	public AdInfo createAdObject(
			@NonNull ChartboostBanner view,
			@Nullable String unitId,
			@Nullable Object argument
	) {
		return new AdInfo(AdSdk.CHARTBOOST, view);
	}

	@Override
	public void release() {
		if (adRef != null && adRef.get() != null) {
			// Hands the banner back to the app's listener before the base release, so the banner
			// stops calling internalListener.
			adRef.get().setListener(externalListener);
		}
		super.release();
	}

	public final ChartboostBannerListener internalListener = new ChartboostBannerListener() {
		@Override
		public void onAdCached(@NonNull ChartboostCacheEvent chartboostCacheEvent, @Nullable ChartboostCacheError chartboostCacheError) {
			if (externalListener != null) {
				externalListener.onAdCached(chartboostCacheEvent, chartboostCacheError);
			}
		}

		@Override
		public void onAdClicked(@NonNull ChartboostClickEvent chartboostClickEvent, @Nullable ChartboostClickError chartboostClickError) {
			if (externalListener != null) {
				externalListener.onAdClicked(chartboostClickEvent, chartboostClickError);
			}
		}

		@Override
		public void onAdShown(@NonNull ChartboostShowEvent chartboostShowEvent, @Nullable ChartboostShowError chartboostShowError) {
			// The previous verifier is released before anything else, also when the show failed.
			releaseAdapter();
			// On a show error no new verifier is built, but the app listener still receives the
			// event.
			if (chartboostShowError != null) {
				if (externalListener != null) {
					externalListener.onAdShown(chartboostShowEvent, chartboostShowError);
				}
				return;
			}
			// A fresh verifier wraps the same banner and is attached to it before the app listener
			// is told of the show.
			currentAdapter = new ChartboostBannerVerifier(
					parent,
					listener,
					null,
					createAdObject(adRef.get(), null, null),
					adRef.get()
			);
			currentAdapter.attach(adRef.get());
			if (externalListener != null) {
				externalListener.onAdShown(chartboostShowEvent, chartboostShowError);
			}
		}
	};

	@Nullable
	@Override
	public Object getAdObject() {
		return null;
	}

}
