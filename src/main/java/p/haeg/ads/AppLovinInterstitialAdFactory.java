/*
 * Builds the verifier for an AppLovin interstitial served through mediation. It reads the AppLovin
 * interstitial config, loads the ad's markup for the placement named in the ad info, and then
 * picks the verifier class by what that markup holds: XML first, then video, else static.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public class AppLovinInterstitialAdFactory implements AdFactory {

	@Override
    public AdLifecycle create(
            @NonNull AdVerificationReporter adVerificationReporter,
            @NonNull AHListener listener,
            AdQualityTimeout adQualityTimeout,
            @NonNull AdInfo adInfo,
            Object extra
	) {
		AdapterManager adapterManager = AdapterManager.getInstance();
        GenericAdNetworkConfig config = (GenericAdNetworkConfig) adapterManager.getAdapter(
                AdSdk.APPLOVIN,
                AdFormat.INTERSTITIAL
        );
		// The extra key that holds the placement depends on the mediating SDK. With GAM or AdMob
		// it is "zone_id".
		String placementKey = getPlacementKey(adInfo.getSdk());
		AdMarkupHolder adMarkup = new AdMarkupHolder(
				config,
				adInfo.getSdk(),
				AdFormat.INTERSTITIAL,
				adInfo.getStringExtra(placementKey)
		);
		adMarkup.loadAd(new WeakReference<>(extra));

		// XML is checked before video, so markup that has both goes to AppLovinInterstitialAd.
		if (adMarkup.hasXml()) {
            return new AppLovinInterstitialAd(
                    adVerificationReporter,
                    listener,
                    adQualityTimeout,
                    adInfo,
                    adMarkup,
                    extra
            );
        } else if (adMarkup.isVideo()) {
            return new AppLovinInterstitialWrapper(
                    adVerificationReporter,
                    listener,
                    adQualityTimeout,
                    adInfo,
                    adMarkup,
                    extra
            );
		} else {
            return new AppLovinStaticInterstitialAd(
                    adVerificationReporter,
                    listener,
                    adQualityTimeout,
                    adInfo,
                    adMarkup,
                    extra
            );
		}
	}

	/**
	 * For example, AdSdk.ADMOB gives "zone_id", while any other SDK, such as APPLOVIN, gives
	 * "placement_id".
	 */
	public final String getPlacementKey(@NonNull AdSdk sdk) {
		switch (sdk) {
			case GAM:
			case ADMOB:
				return "zone_id";
			default:
				return "placement_id";
		}
	}

}
