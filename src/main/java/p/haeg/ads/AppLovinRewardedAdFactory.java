/*
 * Builds the rewarded lifecycle object for an ad. It fetches the rewarded adapter config
 * registered for AdSdk.APPLOVIN, reads the placement id from the ad info under a key that depends
 * on the SDK, and loads the ad into an AdMarkupHolder. It then picks one of three adapter classes
 * from what the holder found.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public class AppLovinRewardedAdFactory implements AdFactory {

	@Override
	public AdLifecycle create(AdVerificationReporter parent, AHListener listener, AdQualityTimeout adQualityTimeout, AdInfo adInfo, Object ad) {
		AdapterManager adapterManager = AdapterManager.getInstance();
		// The AppLovin rewarded adapter config is cast to AppLovinRewardedConfig; any other type fails
		// the cast.
		AppLovinRewardedConfig config = (AppLovinRewardedConfig) adapterManager.getAdapter(AdSdk.APPLOVIN, AdFormat.REWARDED);

		// ADMOB and GAM store the id under "zone_id"; every other SDK stores it under
		// "placement_id".
		String placementKey = getPlacementKey(adInfo.getSdk());
		String placementId = adInfo.getStringExtra(placementKey);
		AdMarkupHolder adHolder = new AdMarkupHolder(config, adInfo.getSdk(), AdFormat.REWARDED, placementId);
		adHolder.loadAd(new WeakReference<>(ad));

		// XML markup is checked first, so an ad that has it gets the VAST adapter even if it is
		// also video. Only ads without markup reach the video check, and the rest get the static
		// adapter.
		if (adHolder.hasXml()) {
			return new RewardedVastAdapter(parent, listener, adQualityTimeout, adInfo, adHolder, ad);
		} else if (adHolder.isVideo()) {
			return new AppLovinRewardedAdapter(parent, listener, adQualityTimeout, adInfo, adHolder, ad);
		} else {
			return new AppLovinStaticRewardedAd(parent, listener, adQualityTimeout, adInfo, adHolder, ad);
		}
	}

	public final String getPlacementKey(AdSdk adSdk) {
		switch (adSdk) {
			case ADMOB:
			case GAM:
				return "zone_id";
			default:
				return "placement_id";
		}
	}
}
