/*
 * Maps a network and a native ad object to an AdUnitType and creates its adapter through
 * AdUnitAdapterFactory. FACEBOOK, ADMOB and GAM choose the type from the ad's runtime class. MAX,
 * APPLOVIN, INMOBI and MINTEGRAL each map to one type whatever the object is. Any other network
 * throws AdUnsupportedException.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class NativeAdTypeResolver {

    public static AdInstance createAdWrapper(AdSdk adSdk, AdVerificationReporter reporter, Object originalAd) throws AdUnsupportedException {
        // For FACEBOOK, ADMOB or GAM with an object of none of the checked classes, the type stays
        // null and null reaches the factory; ADMOB given a Facebook NativeAd is one such case.
        AdUnitType adUnitType = null;
        switch (adSdk) {
            case FACEBOOK:
                if (originalAd instanceof NativeBannerAd) {
                    adUnitType = AdUnitType.FACEBOOK_NATIVE_BANNER_AD;
                } else if (originalAd instanceof com.facebook.ads.NativeAd) {
                    adUnitType = AdUnitType.FACEBOOK_NATIVEAD;
                }
                break;
            case MAX:
            case APPLOVIN:
                adUnitType = AdUnitType.MAX_NATIVE_AD;
                break;
            case ADMOB:
                if (originalAd instanceof NativeAd) {
                    adUnitType = AdUnitType.ADMOB_NATIVEAD;
                } else if (originalAd instanceof NativeCustomFormatAd) {
                    adUnitType = AdUnitType.ADMOB_NATIVE_CUSTOM_AD;
                }
                break;
            case GAM:
                if (originalAd instanceof NativeAd) {
                    adUnitType = AdUnitType.GAM_NATIVEAD;
                } else if (originalAd instanceof NativeCustomFormatAd) {
                    adUnitType = AdUnitType.GAM_NATIVE_CUSTOM_AD;
                }
                break;
            case INMOBI:
                adUnitType = AdUnitType.INMOBI_NATIVE;
                break;
            case MINTEGRAL:
                adUnitType = AdUnitType.MINTEGRAL_NATIVEAD;
                break;
            default:
                // Thrown before any adapter is created.
                throw new AdUnsupportedException("Do not support: " + adSdk + " NativeAd format");
        }
        // The last two factory arguments are always null here.
        return AdUnitAdapterFactory.createAdapter(adUnitType, reporter, originalAd, null, null);
    }
}
