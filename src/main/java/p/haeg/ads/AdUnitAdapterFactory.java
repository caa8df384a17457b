/*
 * Builds the verification handler for one ad by switching on its unit type and casting the raw
 * network object, and for most networks the callback, to the types that network's handler takes.
 * Every case passes the reporter through unchanged, and all but the Bellalin cases pass the
 * listener too. Argument order is not uniform: most handlers take reporter and listener first, the
 * native, Mintegral and Bellalin handlers take the ad object ahead of the reporter, and the AdMob
 * and GAM native handlers start with an AdSdk tag. The class has no fields, so calls share no
 * state.
 */
package p.haeg.ads;

import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.adcolony.banner.AdColonyBannerWrapper;
import com.mibefen.sdk.engine.mediators.adcolony.interstitial.AdColonyInterstitialWrapper;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.mibefen.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd;
import com.mibefen.sdk.engine.mediators.chartboost.interstitial.ChartBoostInterstitialAd;
import com.mibefen.sdk.engine.mediators.chartboost.rewarded.ChartBoostRewardedAd;
import com.mibefen.sdk.engine.mediators.fyber.banner.FyberBannerWrapper;
import com.mibefen.sdk.engine.mediators.fyber.interstitial.FyberInterstitialAd;
import com.mibefen.sdk.engine.mediators.fyber.rewarded.FyberRewardedAd;
import com.mibefen.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd;
import com.mibefen.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd;
import com.mibefen.sdk.engine.mediators.ironsource.interstitial.IronsourceInterstitialAd;
import com.mibefen.sdk.engine.mediators.ironsource.rewarded.IronsourceRewardedAd;
import com.mibefen.sdk.engine.mediators.unity.interstitial.UnityInterstitialAd;
import com.mibefen.sdk.engine.mediators.unity.rewarded.UnityRewardedAd;
import com.mibefen.sdk.engine.mediators.vungle.banner.VungleNativeAdWrapper;
import com.mibefen.sdk.engine.mediators.vungle.interstitial.VungleInterstitialAd;
import com.mibefen.sdk.engine.mediators.vungle.rewarded.VungleRewardedAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.chartboost.sdk.ChartboostBanner;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiNative;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBInterstitialHandler;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.unity3d.services.banners.BannerView;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.VungleBanner;

/**
 * Maps an AdUnitType to the AdInstance that wraps that network's ad object. Each case casts
 * adObject, and usually adFormatCallback, to the types that network uses.
 */
public class  AdUnitAdapterFactory {

    /**
     * Callers must pass the object and callback types the matching case casts to. A mismatch
     * throws ClassCastException, not AdUnsupportedException. The result is null when no case
     * matches or when an instanceof branch rejects the object.
     */
    public static AdInstance createAdapter(AdUnitType adUnitType, AdVerificationReporter adContext, Object adObject, Object adFormatCallback, AHListener adListener) throws AdUnsupportedException {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (adUnitType == null) {
            // A null unit type ends here, while a non-null type without a case is not treated as
            // an error and returns null instead.
            throw new AdUnsupportedException("Couldn't find correct Ad Format Per SDK Network");
        }
        // Stays null for any unit type without a case below.
        AdInstance adHandler = null;
        // Every case ends with break, so at most one constructor runs per call; without a break
        // the next case would build a second handler and overwrite the first.
        switch (adUnitType) {
            case ADCOLONY_BANNER:
                // AdColony handlers take the callback before the ad object, and each AdColony case
                // casts the callback, so it must be the banner or the interstitial listener type
                // respectively.
                adHandler = new AdColonyBannerAdapter(adContext,
                        adListener,
                        (AdColonyAdViewListener) adFormatCallback,
                        (AdColonyBannerWrapper) adObject);
                break;
            case ADCOLONY_INTERSTITIAL:
                adHandler = new AdColonyInterstitialAd(adContext,
                        adListener,
                        (AdColonyInterstitialListener) adFormatCallback,
                        (AdColonyInterstitialWrapper) adObject);
                break;
            case ADMOB_BANNER:
                // AdMob banners are verified from the AdView alone; adFormatCallback is not read,
                // so any value, including null, is accepted here.
                adHandler = new AdMobBannerAd(adContext,
                        adListener,
                        (AdView) adObject);
                break;
            case ADMOB_INTERSTITIAL:
                // AdMob interstitials come either as the AHAdMobInterstitialAd wrapper or as a raw
                // InterstitialAd, each with its own handler. Any other object type leaves the
                // result null.
                if (adObject instanceof AHAdMobInterstitialAd) {
                    // Both branches cast the callback to InterstitialAdLoadCallback, so that
                    // callback type is needed whichever object form is passed.
                    adHandler = new AdMobInterstitialWrapper(adContext,
                            adListener,
                            (AHAdMobInterstitialAd) adObject,
                            ((InterstitialAdLoadCallback) adFormatCallback));
                } else if (adObject instanceof InterstitialAd) {

                    // A null adObject fails both instanceof tests and so returns null here,
                    // whereas in cast-only cases a null object is handed straight to the
                    // constructor, because casting null never throws.
                    adHandler = new AdMobInterstitialWrapper2(adContext,
                            adListener,
                            (InterstitialAd) adObject,
                            ((InterstitialAdLoadCallback) adFormatCallback));

                }
                break;
            case ADMOB_NATIVEAD:
                // AdMob and GAM native ads share NativeAdWrapper and differ only in the AdSdk tag,
                // as the two custom-format cases below do with AdMobNativeAdapter.
                adHandler = new NativeAdWrapper(AdSdk.ADMOB, (NativeAd) adObject, adContext, adListener);
                break;
            case ADMOB_REWARDED_AD:
                // Only the AHAdMobRewardedAd wrapper is accepted; unlike the interstitial case
                // there is no branch for another object form, so any other type throws
                // ClassCastException at this cast.
                adHandler = new AdMobRewardedAdWrapper(adContext,
                        adListener,
                        (AHAdMobRewardedAd) adObject,
                        (RewardedAdLoadCallback) adFormatCallback);
                break;
            case MAX_BANNER:
                // The MAX banner handler reads only the MaxAdView and ignores adFormatCallback.
                adHandler = new MaxBannerAdapter(adContext,
                        adListener,
                        (MaxAdView) adObject);
                break;
            case MAX_INTERSTITIAL:
                // Interstitial and rewarded MAX ads need different listener types: MaxAdListener
                // here, MaxRewardedAdListener in the next case.
                adHandler = new MaxInterstitialAdapter(adContext,
                        adListener,
                        (MaxInterstitialAd) adObject,
                        (MaxAdListener) adFormatCallback);
                break;
            case MAX_REWARDED_AD:
                // A listener passed here must implement MaxRewardedAdListener; a plain
                // MaxAdListener that does not throws ClassCastException.
                adHandler = new MaxRewardedAdWrapper(adContext,
                        adListener,
                        (MaxRewardedAd) adObject,
                        (MaxRewardedAdListener) adFormatCallback);
                break;
            case GAM_REWARDED_AD:
                // GAM rewarded uses the same RewardedAdLoadCallback cast as AdMob rewarded but
                // expects the AHGamRewardedAd wrapper, so an AHAdMobRewardedAd sent under this
                // type fails the cast.
                adHandler = new GamRewardedAdapter(adContext,
                        adListener,
                        (AHGamRewardedAd) adObject,
                        (RewardedAdLoadCallback) adFormatCallback);
                break;
            case GAM_NATIVEAD:
                adHandler = new NativeAdWrapper(AdSdk.GAM, (NativeAd) adObject, adContext, adListener);
                break;
            case ADMOB_NATIVE_CUSTOM_AD:
                // The custom-format cases cast to NativeCustomFormatAd rather than NativeAd, so
                // each native object must be sent under its matching custom or non-custom unit
                // type.
                adHandler = new AdMobNativeAdapter(AdSdk.ADMOB, (NativeCustomFormatAd) adObject, adContext, adListener);
                break;
            case GAM_NATIVE_CUSTOM_AD:
                adHandler = new AdMobNativeAdapter(AdSdk.GAM, (NativeCustomFormatAd) adObject, adContext, adListener);
                break;
            // The Chartboost cases take no format callback, so adFormatCallback is ignored for
            // them.
            case CHARTBOOST_BANNER:
                // The banner takes the SDK's own ChartboostBanner, while the interstitial and
                // rewarded cases take the ChartBoost wrapper classes.
                adHandler = new ChartboostBannerAdapter(adContext,
                        adListener,
                        (ChartboostBanner) adObject);
                break;
            case CHARTBOOST_INTERSTITIAL:
                adHandler = new ChartboostInterstitialAdapter(adContext,
                        adListener,
                        (ChartBoostInterstitialAd) adObject);
                break;
            case CHARTBOOST_REWARDED_AD:
                adHandler = new ChartboostRewardedAdWrapper(adContext,
                        adListener,
                        (ChartBoostRewardedAd) adObject);
                break;
            case FACEBOOK_BANNER:
                // Fully qualified because the simple name AdView already refers to the Google ads
                // view.
                adHandler = new FacebookBannerAdapter(adContext,
                        adListener,
                        (AdListener) adFormatCallback,
                        (com.facebook.ads.AdView) adObject);
                break;
            case FACEBOOK_INTERSTITIAL:
                // Fully qualified because the simple name InterstitialAd already refers to the
                // Google interstitial.
                adHandler = new FacebookInterstitialAdWrapper(adContext,
                        adListener,
                        (InterstitialAdExtendedListener) adFormatCallback,
                        (com.facebook.ads.InterstitialAd) adObject);
                break;
            case FACEBOOK_NATIVEAD:
                // The Facebook native and native banner handlers take the ad object first and no
                // callback, so adFormatCallback is ignored in both.
                adHandler = new FacebookNativeAdWrapper((com.facebook.ads.NativeAd) adObject, adContext, adListener);
                break;
            case FACEBOOK_NATIVE_BANNER_AD:
                adHandler = new FacebookNativeBannerAdapter((NativeBannerAd) adObject, adContext, adListener);
                break;
            case FACEBOOK_REWARDED_AD:
                // Facebook rewarded needs an S2SRewardedVideoAdListener callback, a different type
                // from the AdListener the banner case casts to.
                adHandler = new FacebookRewardedAd(adContext,
                        adListener,
                        (RewardedVideoAd) adObject,
                        (S2SRewardedVideoAdListener) adFormatCallback);
                break;
            case FYBER_BANNER:
                // All three Fyber cases place the callback after the ad object, and each casts to
                // its own Fyber listener: BannerListener, InterstitialListener or
                // RewardedListener.
                adHandler = new FyberBannerAdWrapper(adContext,
                        adListener,
                        (FyberBannerWrapper) adObject,
                        (BannerListener) adFormatCallback);
                break;
            case FYBER_INTERSTITIAL:
                adHandler = new FyberInterstitialAdapter(adContext,
                        adListener,
                        (FyberInterstitialAd) adObject,
                        (InterstitialListener) adFormatCallback);
                break;
            case FYBER_REWARDED_AD:
                adHandler = new FyberRewardedAdWrapper(adContext,
                        adListener,
                        (FyberRewardedAd) adObject,
                        (RewardedListener) adFormatCallback);
                break;
            case GAM_BANNER:
                // GAM banners are verified from the AdManagerAdView alone, matching ADMOB_BANNER
                // with its AdView.
                adHandler = new AdManagerBannerAdapter(adContext,
                        adListener,
                        (AdManagerAdView) adObject);
                break;
            case GAM_INTERSTITIAL:
                // GAM interstitials take an AdManagerInterstitialAdLoadCallback, not the
                // InterstitialAdLoadCallback used by ADMOB_INTERSTITIAL, and only the
                // AHGamInterstitialAd wrapper form.
                adHandler = new GamInterstitialWrapper(adContext,
                        adListener,
                        (AHGamInterstitialAd) adObject,
                        (AdManagerInterstitialAdLoadCallback) adFormatCallback);
                break;
            case IRONSOURCE_BANNER:
                // The ironSource banner reads only the IronSourceBannerLayout; adFormatCallback is
                // ignored.
                adHandler = new IronSourceBannerAdWrapper(adContext,
                        adListener,
                        (IronSourceBannerLayout) adObject);
                break;
            case IRONSOURCE_INTERSTITIAL:
                // The ironSource listener is fully qualified because the simple name
                // InterstitialListener refers to the Fyber listener.
                adHandler = new IronSourceInterstitialWrapper(adContext,
                        adListener,
                        (com.ironsource.mediationsdk.sdk.InterstitialListener) adFormatCallback,
                        (IronsourceInterstitialAd) adObject);
                break;
            case IRONSOURCE_REWARDED:
                // Unlike most cases, this constructor takes the callback before the ad object.
                adHandler = new IronSourceRewardedAdWrapper(adContext,
                        adListener,
                        (RewardedVideoListener) adFormatCallback,
                        (IronsourceRewardedAd) adObject);
                break;
            case INMOBI_BANNER:
                // No InMobi case reads a callback; banner, interstitial and rewarded pass reporter
                // and listener first, while the native case puts the ad object first.
                adHandler = new InMobiBannerAdapter(adContext, adListener, (InMobiBanner) adObject);
                break;
            case INMOBI_INTERSTITIAL:
                adHandler = new InMobiInterstitialAdapter(adContext, adListener, (InMobiInterstitial) adObject);
                break;
            case INMOBI_REWARDED:
                // Rewarded InMobi ads are also InMobiInterstitial objects but get a different
                // handler.
                adHandler = new InMobiRewardedAdWrapper(adContext, adListener, (InMobiInterstitial) adObject);
                break;
            case INMOBI_NATIVE:
                adHandler = new InMobiNativeAdapter((InMobiNative) adObject, adContext, adListener);
                break;
            case BELLALIN_BANNER:
                // The Bellalin cases pass adObject uncast and take neither adListener nor
                // adFormatCallback.
                adHandler = new BellalinBannerAd(adObject, adContext);
                break;
            case BELLALIN_INTERSTITIAL:
                adHandler = new BellalinInterstitialAd(adObject, adContext);
                break;
            case BELLALIN_REWARDED:
                adHandler = new RewardedAdLoader(adObject, adContext);
                break;
            case MINTEGRAL_BANNER:
                // Every Mintegral case puts the ad object first and reads no callback, so
                // adFormatCallback is ignored for this network.
                adHandler = new MintegralBannerAdapter((MBBannerView) adObject, adContext, adListener);
                break;
            case MINTEGRAL_INTERSTITIAL:
                // The video handler type is tested first. An object of neither Mintegral type
                // leaves the result null.
                if (adObject instanceof MBInterstitialVideoHandler) {
                  adHandler = new MintegralInterstitialVideoWrapper((MBInterstitialVideoHandler) adObject, adContext, adListener);
                } else if (adObject instanceof MBInterstitialHandler) {
                  // An object of both handler types would only reach the video branch, since an
                  // if-else chain stops at its first match.
                  adHandler = new MintegralInterstitialAdapter((MBInterstitialHandler) adObject, adContext, adListener);
                }
                break;
            case MINTEGRAL_REWARDED:
                // Rewarded Mintegral ads must be an MBRewardVideoHandler; unlike the interstitial
                // case, no instanceof test guards this cast.
                adHandler = new MintegralRewardedAdWrapper((MBRewardVideoHandler) adObject, adContext, adListener);
                break;
            case MINTEGRAL_NATIVEAD:
                // Native Mintegral ads arrive as a CampaignEx object rather than a view or
                // handler.
                adHandler = new MintegralNativeAd((CampaignEx) adObject, adContext, adListener);
                break;
            case UNITY_BANNER:
                // Unity banners take the BannerView directly, while interstitial and rewarded take
                // the UnityInterstitialAd and UnityRewardedAd wrappers; no Unity case reads the
                // callback.
                adHandler = new UnityBannerAdWrapper(adContext,
                        adListener,
                        (BannerView) adObject);
                break;
            case UNITY_INTERSTITIAL:
                adHandler = new UnityInterstitialAdWrapper(adContext,
                        adListener,
                        (UnityInterstitialAd) adObject);
                break;
            case UNITY_REWARDED_AD:
                adHandler = new UnityRewardedAdapter(adContext, adListener, (UnityRewardedAd) adObject);
                break;
            case VUNGLE_BANNER:
                // All four Vungle cases cast the callback to PlayAdCallback. In the rewarded case
                // the callback comes before the ad object.
                adHandler = new VungleBannerAd(adContext, adListener, (VungleBanner) adObject, (PlayAdCallback) adFormatCallback);
                break;
            case VUNGLE_NATIVE_BANNER:
                // The native banner takes a VungleNativeAdWrapper, not a VungleBanner, so a
                // VungleBanner sent under this type fails the cast.
                adHandler = new VungleBannerAdapter(adContext, adListener, (VungleNativeAdWrapper) adObject, (PlayAdCallback) adFormatCallback);
                break;
            case VUNGLE_INTERSTITIAL:
                adHandler = new VungleInterstitialWrapper(adContext, adListener, (VungleInterstitialAd) adObject, (PlayAdCallback) adFormatCallback);
                break;
            case VUNGLE_REWARDED_AD:
                // The ad object here is the VungleRewardedAd holder of a placement reference id.
                adHandler = new VungleRewardedWrapper(adContext, adListener, (PlayAdCallback) adFormatCallback, (VungleRewardedAd) adObject);
                break;
            case MAX_NATIVE_AD:
                // MAX native ads take a MaxAd and no format callback.
                adHandler = new MaxNativeAdChecker((MaxAd) adObject, adContext, adListener);
                break;
        }
        // May be null. Callers must handle that as well as the exception.
        return adHandler;

    }
}
