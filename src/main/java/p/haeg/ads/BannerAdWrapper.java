/*
 * Adapts a banner ad object to AdAdapter for the Fyber SDK. It keeps only a weak reference to the
 * ad view and delegates creative, impression and payload lookups to a FyberFullscreenAd tracker
 * built from the ad info's "spotId" extra. Unit and response ids come from the AdInfo, and price
 * is unknown (null). reset() tears down the view listener, the tracker and the ad info data
 * together.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;

import java.lang.ref.WeakReference;

public class BannerAdWrapper implements AdAdapter {

	/**
	 * Weak so the wrapper does not keep a destroyed banner view alive; getView() and
	 * getViewGroup() return null once the view has been collected.
	 */
	public final WeakReference<Object> adRef;
	public final AdInfo adInfo;
	public final FyberFullscreenAd fyberTracker;

	public BannerAdWrapper(Object ad, AdInfo adInfo, BannerAdConfig adConfig) {
		this.adRef = new WeakReference<>(ad);
		this.adInfo = adInfo;
		this.fyberTracker = new FyberFullscreenAd(adConfig, adInfo.getSdk(), AdFormat.BANNER, adInfo.getStringExtra("spotId"));
	}

	@Override
	public AdPayload getAdPayload() {
		return fyberTracker;
	}

	@Override
	public void load(Object ad) {
		fyberTracker.loadSpot(new WeakReference<>(ad));
	}

	@Override
	public String getCreativeId(Object ad) {
		return fyberTracker.getHtmlPayload();
	}

	@Override
	public void reset() {
		// A hierarchy listener is removed only when the ad is still alive and is a ViewGroup;
		// other ad types are just dropped from the reference.
		if (adRef.get() != null) {
			if (adRef.get() instanceof ViewGroup) {
				((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
			}
		}
		adRef.clear();
		fyberTracker.reset();
		adInfo.clearData();
	}

	@Override
	public AdSdk getSdk() {
		// Always FYBER for this wrapper, while getAdSdk() reports the SDK taken from the ad info
		// instead.
		return AdSdk.FYBER;
	}

	public InneractiveAdSpot getSpot() {
		return this.fyberTracker.getSpot();
	}

	@Override
	public void pause() {
		fyberTracker.onAdClosed();
	}

	@Override
	public void setActivity(Activity activity) {
	}

	@Override
	public String getContent() {
		return fyberTracker.getCreativeId();
	}

	@Override
	public String getImpressionId() {
		return fyberTracker.getAdId();
	}

	@Override
	public String getAdUnitId() {
		return this.adInfo.getUnitId();
	}

	@Override
	public Object getView() {
		return this.adRef.get();
	}

	@Override
	public String getResponseId() {
		return this.adInfo.getResponseId();
	}

	@Override
	public Double getPrice() {
		return null;
	}

	@Override
	public ViewGroup getViewGroup() {
		return (this.adRef.get() instanceof ViewGroup) ? (ViewGroup) this.adRef.get() : null;
	}

	@Override
	public BannerSize getBannerSize() {
		return new BannerSize(AdFormat.BANNER);
	}

	@Override
	public AdSdk getAdSdk() {
		return this.adInfo.getSdk();
	}

	@Override
	public void markStarted() {
	}

}
