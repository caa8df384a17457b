/*
 * Picks a banner AdUnitType from the SDK, with Vungle split further by container class, and hands
 * everything else to AdUnitAdapterFactory.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.fyber.banner.FyberBannerWrapper;
import com.mibefen.sdk.engine.mediators.vungle.banner.VungleNativeAdWrapper;
import com.vungle.warren.VungleBanner;

public class AdWrapperFactory {

    /**
     * Maps a banner SDK to its AdUnitType and passes creation to AdUnitAdapterFactory. It throws
     * AdUnsupportedException for unlisted SDKs and for integrations missing a required listener in
     * extra or a required container type.
     */
    public static AdInstance createBannerAd(AdSdk bannerSdk, AdVerificationReporter container, Object adContainer, Object extra, AHListener listener) throws AdUnsupportedException {
        AdUnitType adUnitType;
        switch (bannerSdk) {
            // APPLOVIN and MAX share the MAX_BANNER type.
            case APPLOVIN:
            case MAX: {
                adUnitType = AdUnitType.MAX_BANNER;
                break;
            }
            case IRONSOURCE: {
                adUnitType = AdUnitType.IRONSOURCE_BANNER;
                break;
            }
            case CHARTBOOST:
                adUnitType = AdUnitType.CHARTBOOST_BANNER;
                break;
            case VUNGLE: {
                // Vungle needs extra before its container is examined. A container that is neither
                // VungleBanner nor VungleNativeAdWrapper leaves adUnitType null, and that null is
                // passed on to createAdapter with no exception here.
                if (extra == null) {
                    throw new AdUnsupportedException("Vungle Banner Ad Integration must have 'PlayAdCallback' listener");
                }

                if (adContainer instanceof VungleBanner) {
                    adUnitType = AdUnitType.VUNGLE_BANNER;
                } else if (adContainer instanceof VungleNativeAdWrapper) {
                    adUnitType = AdUnitType.VUNGLE_NATIVE_BANNER;
                } else {
                    adUnitType = null;
                }
                break;
            }
            case FYBER: {
                if (extra == null) {
                    throw new AdUnsupportedException("Fyber Banner Ad Integration must have 'BannerListener' listener");
                }
                // Fyber is the one case that throws for a wrong container class; extra is checked
                // first, so a call missing both reports the listener message.
                if (!(adContainer instanceof FyberBannerWrapper)) {
                    throw new AdUnsupportedException("Fyber Banner Ad Integration must have 'FyberBannerWrapper' container View");
                }
                adUnitType = AdUnitType.FYBER_BANNER;
                break;
            }
            case FACEBOOK: {
                if (extra == null) {
                    throw new AdUnsupportedException("Facebook Banner Ad Integration must have 'AdListener' listener");
                }
                adUnitType = AdUnitType.FACEBOOK_BANNER;
                break;
            }
            // INMOBI, CHARTBOOST, GAM, ADMOB, BELLALIN, UNITY and MINTEGRAL need nothing in extra.
            case INMOBI:
                adUnitType = AdUnitType.INMOBI_BANNER;
                break;
            case ADCOLONY: {
                if (extra == null) {
                    throw new AdUnsupportedException("AdColony Banner Ad Integration must have 'AdColonyAdViewListener' listener");
                }
                adUnitType = AdUnitType.ADCOLONY_BANNER;
                break;
            }
            case GAM:
                adUnitType = AdUnitType.GAM_BANNER;
                break;
            case ADMOB:
                adUnitType = AdUnitType.ADMOB_BANNER;
                break;
            case BELLALIN:
                adUnitType = AdUnitType.BELLALIN_BANNER;
                break;
            case UNITY:
                adUnitType = AdUnitType.UNITY_BANNER;
                break;
            case MINTEGRAL: {
                adUnitType = AdUnitType.MINTEGRAL_BANNER;
                break;
            }
            // Any AdSdk value not listed above ends here, with its name appended to the message.
            default: {
                throw new AdUnsupportedException("Unexpected value: " + bannerSdk);
            }
        }
        // Only adUnitType is derived here; container, adContainer, extra and listener pass through
        // unchanged.
        return AdUnitAdapterFactory.createAdapter(adUnitType, container, adContainer, extra, listener);

    }
}
