/*
 * Reads tracking data for a Vungle interstitial from the current activity. The constructor keeps a
 * weak reference to the ad and creates a VungleAdTracker keyed by the placement id found in
 * adSdkInfo. load asks the tracker to find the ad in the activity. The getters then read the
 * creative id, impression id, unit id and price through the tracker, falling back to adSdkInfo
 * values where shown.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class VungleInterstitialAdapter extends ActivityAwareViewHolder {

	public final VungleAdTracker adapter;
	public final AdInfo adSdkInfo;

	public VungleInterstitialAdapter(final Object ad, final AdInfo adInfo, VungleInterstitialConfig config) {
		super();
		setViewRef(new WeakReference<>(ad));
		adSdkInfo = adInfo;
		// getPlacementId reads adSdkInfo, so that field must be assigned before this line.
		adapter = new VungleAdTracker(config, adInfo.getSdk(), AdFormat.INTERSTITIAL, getPlacementId());
	}

	@Override
	public void load(Object ad) {
		// Without an activity, no search is made.
		if (getActivity() == null) {
			return;
		}
		adapter.findAdvertisement(new WeakReference<>(getActivity()));
	}

	@Override
	public String getCreativeId(Object ad) {
		// A non-empty value from adSdkInfo wins. Otherwise the creative id is read from the
		// activity through the tracker.
		if (!TextUtils.isEmpty(adSdkInfo.getConfigIfSameSdk(getAdSdk(), getSdk()))) {
			return adSdkInfo.getConfigIfSameSdk(getAdSdk(), getSdk());
		} else {
			return adapter.getCreativeId(getActivity());
		}
	}

	@Override
	public AdSdk getSdk() {
		return AdSdk.VUNGLE;
	}

	@Override
	public String getImpressionId() {
		return adapter.getAdId(getActivity());
	}

	@Override
	public String getAdUnitId() {
		final String adunitId = adapter.getMarketId(getActivity());
		// Falls back to the unit id in adSdkInfo when the tracker finds none.
		return adunitId == null ? adSdkInfo.getUnitId() : adunitId;
	}

	@Override
	public Double getPrice() {
		return adapter.getTtDownload(getActivity());
	}

	@Override
	public String getResponseId() {
		return adSdkInfo.getResponseId();
	}

	@Override
	public BannerSize getBannerSize() {
		return new BannerSize(AdFormat.INTERSTITIAL);
	}

	@Override
	public AdSdk getAdSdk() {
		return adSdkInfo.getSdk();
	}

	public final String getPlacementId() {
		// Two-step lookup: the bundle yields the key name, and that key is then read as a string
		// extra.
		final String eventTracking = AppLovinAdHelper.Companion.extractPlacementKey(adSdkInfo.getBundle(), "placementID");
		return adSdkInfo.getStringExtra(eventTracking);
	}

	@Override
	public void pause() {
		adapter.release();
	}

	@Override
	public void reset() {
		super.reset();
		adapter.clear();
		adSdkInfo.clearData();
	}

	@Override
	public AdPayload getAdPayload() {
		return null;
	}

	@Override
	public String getContent() {
		return null;
	}

}
