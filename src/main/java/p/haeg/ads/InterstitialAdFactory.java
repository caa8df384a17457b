/*
 * Checks the arguments each ad SDK needs for an interstitial, maps the SDK to its ad unit type and
 * hands everything to AdUnitAdapterFactory. ad is the SDK's ad instance and obj is its listener or
 * load callback. Which of them must be non-null depends on the SDK, and a missing one throws
 * AdUnsupportedException naming the expected type. Any SDK not listed also throws.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.adcolony.interstitial.AdColonyInterstitialWrapper;

public class InterstitialAdFactory {

    /**
     * Example: GAM with a callback but a null ad throws on the ad check. Facebook needs only obj,
     * Unity needs only ad, and ADCOLONY replaces whatever ad was passed with a new
     * AdColonyInterstitialWrapper.
     */
    public static AdInstance createInterstitial(AdSdk adSdk, AdVerificationReporter blockListener, Object ad, Object obj, AHListener adListener) throws AdUnsupportedException {
        AdUnitType adUnitType;
        switch (adSdk) {
            case ADMOB:
                if (obj == null) {
                    throw new AdUnsupportedException("AdMob Interstitial Ad Integration must have 'InterstitialAdLoadCallback' listener");
                }
                if (ad == null) {
                    throw new AdUnsupportedException("AdMob Interstitial Ad Integration must have 'AHAdMobInterstitialAd' instance");
                }
                adUnitType = AdUnitType.ADMOB_INTERSTITIAL;
                break;
            case GAM:
                if (obj == null) {
                    throw new AdUnsupportedException("GAM Interstitial Ad Integration must have 'AdManagerInterstitialAdLoadCallback' listener");
                }
                if (ad == null) {
                    throw new AdUnsupportedException("GAM Interstitial Ad Integration must have 'GEAGamInterstitialAd' instance");
                }
                adUnitType = AdUnitType.GAM_INTERSTITIAL;
                break;
            case FACEBOOK:
                if (obj == null) {
                    throw new AdUnsupportedException("Facebook Interstitial Ad Integration must have 'InterstitialAdExtendedListener' listener");
                }
                adUnitType = AdUnitType.FACEBOOK_INTERSTITIAL;
                break;
            case FYBER:
                if (obj == null) {
                    throw new AdUnsupportedException("Fyber Interstitial Ad Integration must have 'InterstitialListener' listener");
                }
                if (ad == null) {
                    throw new AdUnsupportedException("Fyber Interstitial Ad Integration must have 'FyberInterstitialAd' instance");
                }
                adUnitType = AdUnitType.FYBER_INTERSTITIAL;
                break;
            // Unlike most cases, the ad instance is checked before the listener, so with both null
            // the ad message is thrown.
            case VUNGLE:
                if (ad == null) {
                    throw new AdUnsupportedException("Vungle Interstitial Video Ad Integration must have 'VungleInterstitialAd' instance");
                }
                if (obj == null) {
                    throw new AdUnsupportedException("Vungle Interstitial Ad Integration must have 'PlayAdCallback' listener");
                }
                adUnitType = AdUnitType.VUNGLE_INTERSTITIAL;
                break;
            case ADCOLONY:
                if (obj == null) {
                    throw new AdUnsupportedException("AcColony Interstitial Ad Integration must have 'AdColonyInterstitialListener' listener");
                }
                adUnitType = AdUnitType.ADCOLONY_INTERSTITIAL;
                // The caller's ad argument is discarded here; only obj is required.
                ad = new AdColonyInterstitialWrapper();
                break;
            // MAX and APPLOVIN share one check and both map to MAX_INTERSTITIAL.
            case MAX:
            case APPLOVIN:
                if (obj == null) {
                    throw new AdUnsupportedException("Applovin Interstitial Ad Integration must have 'MaxAdViewAdListener' listener");
                }
                adUnitType = AdUnitType.MAX_INTERSTITIAL;
                break;
            case UNITY:
                // Only the ad instance is required; obj may be null.
                if (ad == null) {
                    throw new AdUnsupportedException("Unity Rewarded Video Ad Integration must have 'UnityInterstitialAd' instance");
                }
                adUnitType = AdUnitType.UNITY_INTERSTITIAL;
                break;
            // Chartboost, InMobi, Mintegral and Bellalin require neither argument.
            case CHARTBOOST:
                adUnitType = AdUnitType.CHARTBOOST_INTERSTITIAL;
                break;
            case IRONSOURCE:
                if (obj == null) {
                    throw new AdUnsupportedException("IronSource Interstitial Ad Integration must have 'InterstitialListener' listener");
                }
                adUnitType = AdUnitType.IRONSOURCE_INTERSTITIAL;
                break;
            case INMOBI:
                adUnitType = AdUnitType.INMOBI_INTERSTITIAL;
                break;
            case MINTEGRAL:
                adUnitType = AdUnitType.MINTEGRAL_INTERSTITIAL;
                break;
            case BELLALIN:
                adUnitType = AdUnitType.BELLALIN_INTERSTITIAL;
                break;
            // Reached by any other AdSdk value.
            default:
                throw new AdUnsupportedException("Unexpected value: " + adSdk);
        }
        // ad and obj pass through as given, with ad replaced for AdColony. Either may be null for
        // SDKs that do not check it.
        return AdUnitAdapterFactory.createAdapter(adUnitType, blockListener, ad, obj, adListener);
    }
}
