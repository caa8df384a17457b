/*
 * Works out which ad network a mediated ad belongs to and builds the matching verification adapter
 * for banner, interstitial, rewarded or native formats. Each create method first runs resolveSdk
 * with its format and returns null when no SDK resolves. Otherwise it hands the result to the
 * matching build method, which records the SDK on the AdInfo and switches on it. Resolution reads
 * the global configuration from MibeFen: placement lists per SDK and format, and a list of SDKs.
 * SDKs without an adapter for the format fall through to a null return, so callers must check for
 * null.
 */
package p.haeg.ads;

import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.List;
import java.util.Map;

public class AdapterFactory {

    /**
     * When auto is true, the given sdk is returned unchanged, possibly null. When auto is false,
     * the given sdk is ignored. The configured placement lists are searched first, and only if
     * none matches is the name looked up through AdapterManager and filtered by isSdkAllowed, so a
     * placement match skips that filter. For example, MaxBannerAdapter passes AdSdk.MAX with auto
     * false and the mediated adapter's class name as adUnitId, so MAX itself is never returned and
     * the class name decides.
     */
    public static AdSdk resolveSdk(AdSdk sdk, boolean auto, String adUnitId, AdFormat format) {
        if (!auto) {
            sdk = findSdkByPlacement(adUnitId, format);
            if (sdk == null) {
                sdk = AdapterManager.getInstance().getAdSdkByAdapterName(adUnitId, format);
                if (!isSdkAllowed(sdk, format)) {
                    sdk = null;
                }
            }
        }
        return sdk;
    }

    /**
     * Passes null as the timeout configuration and calls the build method only with a non-null
     * SDK, because switching on a null enum throws NullPointerException.
     */
    public static AdLifecycle createRewardedAdapter(AdSdk sdk, boolean auto, String adUnitId, AdVerificationReporter parent, AHListener listener, AdInfo adData, Object adObjectRef) {
        AdSdk resolvedSdk = resolveSdk(sdk, auto, adUnitId, AdFormat.REWARDED);
        if (resolvedSdk == null) {
            return null;
        }
        return buildRewardedAdapter(parent, listener, null, adData, adObjectRef, resolvedSdk);
    }

    public static AdLifecycle createBannerAdapter(AdSdk sdk, boolean auto, String adUnitId, AdVerificationReporter parent, AHListener listener, AdInfo adData, Object adObjectRef, ViewGroup viewGroup) {
        AdSdk resolvedSdk = resolveSdk(sdk, auto, adUnitId, AdFormat.BANNER);
        if (resolvedSdk == null) {
            return null;
        }
        return buildBannerAdapter(parent, listener, null, adData, adObjectRef, viewGroup, resolvedSdk);
    }

    /**
     * setSdk runs before the switch, so AdInfo is updated even when null is returned, as for
     * ADCOLONY, which has no rewarded case. resolvedSdk must not be null. APPLOVIN and FYBER go
     * through factory objects, and CHARTBOOST gets no ad object.
     */
    public static AdLifecycle buildRewardedAdapter(AdVerificationReporter parent, AHListener listener, AdQualityTimeout adConfig, AdInfo adData, Object adObjectRef, AdSdk resolvedSdk) {
        adData.setSdk(resolvedSdk);
        switch (resolvedSdk) {
            case GAM:
                return new GamRewardedVerifier(parent, listener, adConfig, adData, adObjectRef);
            case APPLOVIN:
                return new AppLovinRewardedAdFactory().create(parent, listener, adConfig, adData, adObjectRef);
            case FYBER:
                return new FyberRewardedAdapterFactory().create(parent, listener, adConfig, adData, adObjectRef);
            case UNITY:
                return new UnityRewardedVerifier(parent, listener, adConfig, adData, adObjectRef);
            case VUNGLE:
                return new VungleRewardedAdapter(parent, listener, adConfig, adData, adObjectRef);
            case IRONSOURCE:
                return new IronSourceRewardedVerifier(parent, listener, adConfig, adData, adObjectRef);
            case INMOBI:
                return new InMobiRewardedVerifier(parent, listener, adConfig, adData, adObjectRef);
            case MINTEGRAL:
                return new MintegralRewardedAd(parent, listener, adConfig, adData, adObjectRef);
            case ADMOB:
                return new AdMobAdWrapper(parent, listener, adConfig, adData, adObjectRef);
            case FACEBOOK:
                return new FacebookRewardedAdapter(parent, listener, adConfig, adData, adObjectRef);
            case CHARTBOOST:
                return new ChartboostRewardedAdapter(parent, listener, adConfig, adData);
            default:
                return null;
        }
    }

    /**
     * Same contract as buildRewardedAdapter. Only ADCOLONY also receives the view group, and
     * BELLALIN has a case here but in no other build method.
     */
    public static AbstractAdAdapter buildBannerAdapter(AdVerificationReporter parent, AHListener listener, AdQualityTimeout adConfig, AdInfo adData, Object adObjectRef, ViewGroup viewGroup, AdSdk resolvedSdk) {
        adData.setSdk(resolvedSdk);
        switch (resolvedSdk) {
            case GAM:
                return new GamBannerAdapter(parent, listener, adConfig, adData, adObjectRef);
            case APPLOVIN:
                return new AppLovinBannerAdapter(parent, listener, adConfig, adData, adObjectRef);
            case FYBER:
                return new BannerShowWrapper(parent, listener, adConfig, adData, adObjectRef);
            case UNITY:
                return new UnityBannerAdapter(parent, listener, adConfig, adData, adObjectRef);
            case VUNGLE:
                return new VungleBannerAdapterImpl(parent, listener, adConfig, adData, adObjectRef);
            case ADCOLONY:
                return new AdColonyAdHolder(parent, listener, adConfig, adData, adObjectRef, viewGroup);
            case IRONSOURCE:
                return new IronSourceBannerAdapter(parent, listener, adConfig, adData, adObjectRef);
            case INMOBI:
                return new InMobiBannerVerifier(parent, listener, adConfig, adData, adObjectRef);
            case MINTEGRAL:
                return new BannerAdResult(parent, listener, adConfig, adData, adObjectRef);
            case ADMOB:
                return new AdMobBannerAdapter(parent, listener, adConfig, adData, adObjectRef);
            case FACEBOOK:
                return new FacebookBannerVerifier(parent, listener, adConfig, adData, adObjectRef);
            case CHARTBOOST:
                return new ChartboostBannerVerifier(parent, listener, adConfig, adData, adObjectRef);
            case BELLALIN:
                return new BellalinBannerAdapter(parent, listener, adConfig, adData, adObjectRef);
            default:
                return null;
        }
    }

    // Without a configuration every SDK is accepted; otherwise only listed SDKs without placement lists for this format.
    public static boolean isSdkAllowed(AdSdk sdk, AdFormat format) {
        if (MibeFen.getGeSdkConfiguration() == null) return true;
        // The null check above must stay first, because isInConfigList reads getSdkList from the
        // configuration without checking it for null.
        return isInConfigList(sdk) && !isSdkFormatConfigured(sdk, format);
    }

    public static AdLifecycle createInterstitialAdapter(AdSdk sdk, boolean auto, String adUnitId, AdVerificationReporter parent, AHListener listener, AdInfo adData, Object adObjectRef) {
        AdSdk resolvedSdk = resolveSdk(sdk, auto, adUnitId, AdFormat.INTERSTITIAL);
        if (resolvedSdk == null) {
            return null;
        }
        return buildInterstitialAdapter(parent, listener, null, adData, adObjectRef, resolvedSdk);
    }

    /**
     * Same contract as the other build methods. CHARTBOOST again gets no ad object, and BELLALIN
     * has no interstitial case.
     */
    public static AdLifecycle buildInterstitialAdapter(AdVerificationReporter parent, AHListener listener, AdQualityTimeout adConfig, AdInfo adData, Object adObjectRef, AdSdk resolvedSdk) {
        adData.setSdk(resolvedSdk);
        switch (resolvedSdk) {
            case GAM:
                return new GamInterstitialAdapter(parent, listener, adConfig, adData, adObjectRef);
            case APPLOVIN:
                return new AppLovinInterstitialAdFactory().create(parent, listener, adConfig, adData, adObjectRef);
            case FYBER:
                return new FyberAdapterFactory().create(parent, listener, adConfig, adData, adObjectRef);
            case UNITY:
                return new UnityInterstitialAdapter(parent, listener, adConfig, adData, adObjectRef);
            case VUNGLE:
                return new VungleInterstitialSession(parent, listener, adConfig, adData, adObjectRef);
            case ADCOLONY:
                return new ColonyInterstitialAdapter(parent, listener, adConfig, adData, adObjectRef);
            case IRONSOURCE:
                return new IronSourceInterstitialAd(parent, listener, adConfig, adData, adObjectRef);
            case INMOBI:
                return new InMobiInterstitialVerifier(parent, listener, adConfig, adData, adObjectRef);
            case MINTEGRAL:
                return new MintegralInterstitialVerifier(parent, listener, adConfig, adData, adObjectRef);
            case ADMOB:
                return new AdMobInterstitialVerifier(parent, listener, adConfig, adData, adObjectRef);
            case FACEBOOK:
                return new FacebookInterstitialAdapter(parent, listener, adConfig, adData, adObjectRef);
            case CHARTBOOST:
                return new ChartboostInterstitialWrapper(parent, listener, adConfig, adData);
            default:
                return null;
        }
    }

    /**
     * Unlike the build methods, this never calls adData.setSdk. The resolved SDK is passed to the
     * GAM and AdMob data classes instead, and the other networks get the raw ad object. The result
     * pairs a format-specific converter with the data object.
     */
    public static AdDataPair createNativeAdWrapper(AdSdk sdk, boolean auto, String adUnitId, AdInfo adData, Object adObjectRef) {
        AdSdk resolvedSdk = resolveSdk(sdk, auto, adUnitId, AdFormat.NATIVE);
        if (resolvedSdk == null) {
            return null;
        }
        switch (resolvedSdk) {
            case GAM:
            case ADMOB:
                // A NativeAd and any unrecognised object both get NativeAdData; only
                // NativeCustomFormatAd gets GamNativeAdapter.
                if (adObjectRef instanceof NativeAd) {
                    return new AdDataPair(new NativeAdJsonConverter(), new NativeAdData(resolvedSdk, adData));
                } else if (adObjectRef instanceof NativeCustomFormatAd) {
                    return new AdDataPair(new NativeAdJsonConverter(), new GamNativeAdapter(resolvedSdk, adData));
                } else {
                    return new AdDataPair(new NativeAdJsonConverter(), new NativeAdData(resolvedSdk, adData));
                }
            case APPLOVIN:
                return new AdDataPair(new MaxNativeAdJsonConverter(), new AppLovinNativeAdWrapper(adObjectRef, adData));
            case INMOBI:
                return new AdDataPair(new InMobiNativeAssetExtractor(), new NativeInMobiAdapter(adObjectRef, adData));
            case MINTEGRAL:
                return new AdDataPair(new JsonDataExtractor(), new MintegralNativeAdWrapper(adObjectRef, adData));
            case FACEBOOK:
                return new AdDataPair(new FacebookNativeSerializer(), new FacebookNativeAd(adData));
            default:
                return null;
        }
    }

    /**
     * Returns the first SDK whose list for this format contains the placement id. If two SDKs list
     * the same id, the winner depends on the iteration order of getAdUnitsBySdk. A null id, a
     * missing configuration or no match gives null.
     */
    public static AdSdk findSdkByPlacement(String placementId, AdFormat format) {
        if (MibeFen.getGeSdkConfiguration() != null && placementId != null) {
            for (Map.Entry<AdSdk, Map<AdFormat, List<String>>> adSdkMapEntry : MibeFen.getGeSdkConfiguration().getAdUnitsBySdk().entrySet()) {
                Map<AdFormat, List<String>> values = adSdkMapEntry.getValue();
                if (values.containsKey(format)) {
                    List<String> list = values.get(format);
                    // A format key mapped to a null list is skipped rather than dereferenced.
                    if (list != null && list.contains(placementId)) {
                        return adSdkMapEntry.getKey();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Has no null check on the configuration, so callers must make sure it exists first, as
     * isSdkAllowed does.
     */
    public static boolean isInConfigList(AdSdk sdk) {
        return AppUtils.containsOrEmpty(MibeFen.getGeSdkConfiguration().getSdkList(), sdk);
    }

    /**
     * True as soon as the SDK has an entry for the format, even if that entry is empty or null.
     * For example, a configuration mapping APPLOVIN to {BANNER: []} makes this true for BANNER and
     * false for INTERSTITIAL.
     */
    public static boolean isSdkFormatConfigured(AdSdk sdk, AdFormat format) {
        if (MibeFen.getGeSdkConfiguration() == null) {
            return false;
        }

        if (!MibeFen.getGeSdkConfiguration().getAdUnitsBySdk().containsKey(sdk)) {
            return false;
        }

        return MibeFen.getGeSdkConfiguration().getAdUnitsBySdk().get(sdk).containsKey(format);
    }


}
