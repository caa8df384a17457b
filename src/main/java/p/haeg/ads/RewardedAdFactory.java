package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Chooses the rewarded unit type for each SDK and checks the arguments that SDK needs before
 * building the adapter.
 */
public class RewardedAdFactory {

	/**
	 * Creates the rewarded ad instance for the given SDK.
	 *
	 * @param adSdk                      The ad SDK.
	 * @param listener                  The AHListener instance for event handling.
	 * @param adVerificationReporter     The AdVerificationReporter instance.
	 * @param ad                        The ad instance associated with the SDK.
	 * @param secondaryObject           The secondary ad-related object.
	 *                                  For {@code AdSdk.ADMOB}, it should be the RewardedAdLoadCallback.
	 *                                  For {@code AdSdk.FACEBOOK}, it should be the S2SRewardedVideoAdListener.
	 * @return An AdInstance instance.
	 * @throws AdUnsupportedException If the SDK is unsupported or a required instance or listener is missing.
	 */
	public static AdInstance createRewardedAd(AdSdk adSdk, AdVerificationReporter adVerificationReporter, Object ad, Object secondaryObject, AHListener listener) throws AdUnsupportedException {
		// Every case that does not throw assigns this, and default throws, so it is always set
		// before use.
		AdUnitType adUnitType;

		// Checks run in the order written, and the first missing argument decides the exception
		// message. An SDK with no check here accepts a null ad and a null secondary object.
		switch (adSdk) {
			case ADMOB:
				if (secondaryObject == null) {
					throw new AdUnsupportedException("AdMob Rewarded Ad Integration must have 'RewardedAdLoadCallback' listener");
				}
				if (ad == null) {
					throw new AdUnsupportedException("AdMob Rewarded Ad Integration must have 'AHAdMobRewardedAd' instance");
				}
				adUnitType = AdUnitType.ADMOB_REWARDED_AD;
				break;
			// IronSource needs only the listener; the ad may be null.
			case IRONSOURCE:
				if (secondaryObject == null) {
					throw new AdUnsupportedException("IronSource Rewarded Ad Integration must have 'RewardedVideoListener' listener");
				}
				adUnitType = AdUnitType.IRONSOURCE_REWARDED;
				break;
			case GAM:
				if (secondaryObject == null) {
					throw new AdUnsupportedException("GAM Rewarded Ad Integration must have 'RewardedAdLoadCallback' listener");
				}
				if (ad == null) {
					throw new AdUnsupportedException("GAM Rewarded Ad Integration must have 'AHGamRewardedAd' instance");
				}
				adUnitType = AdUnitType.GAM_REWARDED_AD;
				break;
			// MAX and APPLOVIN share one unit type and one check.
			case MAX:
			case APPLOVIN:
				if (secondaryObject == null) {
					throw new AdUnsupportedException("AppLovin Rewarded Ad Integration must have 'MaxRewardedAdListener' listener");
				}
				adUnitType = AdUnitType.MAX_REWARDED_AD;
				break;
			case UNITY:
				// Unity needs only the ad instance; the secondary object may be null.
				if (ad == null) {
					throw new AdUnsupportedException("Unity Rewarded Video Ad Integration must have 'UnityRewardedAd' instance");
				}
				adUnitType = AdUnitType.UNITY_REWARDED_AD;
				break;
			// Chartboost, Mintegral, InMobi and Bellalin need neither argument.
			case CHARTBOOST:
				adUnitType = AdUnitType.CHARTBOOST_REWARDED_AD;
				break;
			case FACEBOOK:
				if (ad == null) {
					throw new AdUnsupportedException("Facebook Rewarded Video Ad Integration must have 'RewardedVideoAd' instance");
				}
				if (secondaryObject == null) {
					throw new AdUnsupportedException("Facebook Rewarded Video Ad Integration must have 'S2SRewardedVideoAdListener' listener");
				}
				adUnitType = AdUnitType.FACEBOOK_REWARDED_AD;
				break;
			case VUNGLE:
				if (ad == null) {
					throw new AdUnsupportedException("Vungle Rewarded Video Ad Integration must have 'VungleRewardedAd' instance");
				}
				if (secondaryObject == null) {
					throw new AdUnsupportedException("Vungle Rewarded Video Ad Integration must have 'PlayAdCallback' listener");
				}
				adUnitType = AdUnitType.VUNGLE_REWARDED_AD;
				break;
			case MINTEGRAL:
				adUnitType = AdUnitType.MINTEGRAL_REWARDED;
				break;
			case INMOBI:
				adUnitType = AdUnitType.INMOBI_REWARDED;
				break;
			case FYBER:
				if (ad == null) {
					throw new AdUnsupportedException("Fyber Rewarded Video Ad Integration must have 'FyberRewardedAd' instance");
				}
				if (secondaryObject == null) {
					throw new AdUnsupportedException("Fyber Rewarded Video Ad Integration must have 'RewardedListener' listener");
				}
				adUnitType = AdUnitType.FYBER_REWARDED_AD;
				break;
			case BELLALIN:
				adUnitType = AdUnitType.BELLALIN_REWARDED;
				break;
			default:
				throw new AdUnsupportedException("Unexpected value: " + adSdk);
		}

		// The ad, secondary object and listener are passed on unchanged.
		return AdUnitAdapterFactory.createAdapter(adUnitType, adVerificationReporter, ad, secondaryObject, listener);
	}
}
