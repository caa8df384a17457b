/*
 * Requests Google Ad Manager banner and native ads for a placement, assembles each request's
 * targeting, and keeps each placement cycling through retries and timed refreshes. Both load
 * methods build their request through getPublisherAdRequest. That request layers bellalin bid
 * targeting, a cached A9 bid, listener targeting, network extras and a privacy flag. The SDK
 * listeners write loading, fallback and retry state back into the shared AdData and forward each
 * event to the caller's listener. Every retry or refresh is posted on the caller's Handler after
 * all of that Handler's pending work is cleared, so a Handler can drive only one placement at a
 * time.
 */
package com.inmobi.blend.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.facebook.FacebookExtras;
import com.google.ads.mediation.fyber.FyberMediationAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.inmobi.blend.ads.amazon.A9Bid;
import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.amazon.A9CacheManagerImpl;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.Utils;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BlendAdManager {
    public static final String BLEND_AD_REQUEST = "BlendAdRequest";
    private static final String TAG = "BlendAdManager";
    /**
     * Each scheduled refresh restores this retry budget. With it at 3, a placement that keeps
     * failing is requested four times (the first try plus three retries) before the caller's
     * onAdFailedToLoad runs.
     */
    private final int MAX_AD_RETRIES = 3;
    private final Context activityContext;
    private final AdsConfigModel.AmazonAdsConfigBean amazonConfig;
    private final CustomTargetingListener targetingListener;
    /**
     * Held as the concrete type because the constructor casts the injected A9CacheManager. Any
     * other implementation makes construction throw ClassCastException.
     */
    private final A9CacheManagerImpl a9Cache;
    private final BlendAdUtils adUtils;
    private final BellalinManager bellalinManager;

    /**
     * Static size read by getAdSize for smart and unrecognised ad types. While it is null, those
     * types fall back to FLUID plus BANNER.
     */
    private static AdSize adSize;

    /**
     * The Amazon config object is fetched from the cache once, here. getA9BidParams then reads its
     * placements map again on every request.
     */
    @Inject
    BlendAdManager(Context context, InitFirebaseRemoteConfig prodRemoteConfig, CustomTargetingListener targetingListener, A9CacheManager a9Cache, BlendAdUtils adUtils, BellalinManager bellalinManager) {
        this.activityContext = context;
        this.a9Cache = (A9CacheManagerImpl) a9Cache;
        this.amazonConfig = a9Cache.getAmazonConfig();
        this.targetingListener = targetingListener;
        this.adUtils = adUtils;
        this.bellalinManager = bellalinManager;
    }

    public static void setAdSize(Context context,int orientation) {
    }


    /**
     * Each call loads one banner into a fresh AdManagerAdView. That view reaches the caller only
     * through adManagerAdViewLoadedListener after a successful load, so a view that failed to load
     * is dropped. An empty placement id returns before anything is logged or requested.
     */
    public void loadAdaptiveBannerAds(AdData adData, AdListener adListener, OnAdManagerAdViewLoadedListener adManagerAdViewLoadedListener, Handler handler) {
        if (TextUtils.isEmpty(adData.getPlacementId())) return;

        Log.d(BLEND_AD_REQUEST, "Banner Loading ⌛️, is_backup_ad = " + adData.getFallBackAd() +
                ", pid = " + adData.getPlacementId() + ", ad_type " + adData.getAdType());

        AdManagerAdView adView = new AdManagerAdView(activityContext);
        adView.setAdUnitId(adData.getPlacementId());

        // Sizes come from getAdSize, so FLUID (or the static adSize) is offered first, alongside
        // one fixed size.
        adView.setAdSizes(getAdSize(adData.getAdType()));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(BLEND_AD_REQUEST, "Banner Success ✅️, pid = " + adData.getPlacementId() + ", ad_type " + adData.getAdType());
                adData.setAdLoading(false);
                adListener.onAdLoaded();
                Log.d(TAG, "onAdLoaded for " + adView.getAdUnitId());
                Log.d(TAG, "Ad Size: " + adView.getAdSize());
                // The view is handed over only after the caller's onAdLoaded has run, so the
                // caller is told of success before it receives the view.
                adManagerAdViewLoadedListener.onAdManagerAdViewLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d(BLEND_AD_REQUEST, "Banner Failed ❌ : Reason = " + loadAdError.getMessage() + ", pid = " + adData.getPlacementId() + ", Code = " + loadAdError.getCode() + ", ad_type " + adData.getAdType());
                adData.setAdLoading(false);

                // Fall back only on fill/internal errors, and never from the backup ad itself
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL
                        || loadAdError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR
                        || loadAdError.getCode() == AdRequest.ERROR_CODE_MEDIATION_NO_FILL
                ) {
                    // For example, a primary ad that gets no fill sets the flag to true, while the
                    // same error on a backup ad, where getFallBackAd is true, sets it to false.
                    adData.setTriggerFallback(!adData.getFallBackAd());
                } else {
                    // Any other error code, such as a network or invalid-request error, clears the
                    // flag, so no fallback is requested.
                    adData.setTriggerFallback(false);
                }

                // On the retry path the count is decremented and this method is re-entered after
                // getRetryInterval milliseconds with the same AdData, so the reduced count carries
                // over. For example, a count of 2 becomes 1 and a retry is posted; at 0 the else
                // branch reports the failure instead.
                int adRetries = adData.getRetryCount();

                if (adRetries > 0) {
                    adData.setRetryCount(--adRetries);

                        // Clearing every pending callback drops any refresh already queued, so a
                        // retry and a refresh for this Handler never both fire.
                        handler.removeCallbacksAndMessages(null);
                        Handler mHandler = handler;
                        Log.d(TAG, String.format("Retrying ad load %s for %s more times with delay interval %s",
                                adData.getPlacementId(), adData.getRetryCount(), adData.getRetryInterval()));
                        mHandler.postDelayed(() -> loadAdaptiveBannerAds(adData, adListener, adManagerAdViewLoadedListener, mHandler), adData.getRetryInterval());

                } else {
                    // The caller hears of a failure only once the retries are spent. A refresh is
                    // still scheduled afterwards unless the AdData is paused.
                    adListener.onAdFailedToLoad(loadAdError);

                    if (adData.isPaused()) {
                        return;
                    }
                    // The refresh resets the retry budget, so a placement that failed is tried
                    // again after the refresh interval with full retries.
                    scheduleBannerAdRefresh(handler, adData, adListener, adManagerAdViewLoadedListener);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d(BLEND_AD_REQUEST, "Banner Impression ✨️, pid = " + adData.getPlacementId() + ", ad_type " + adData.getAdType());
                adListener.onAdImpression();

                // The next refresh is queued from the impression, not from onAdLoaded, so a banner
                // that loads but is never shown is not replaced by the timer. A paused AdData
                // stops the cycle here.
                if (adData.isPaused()) {
                    return;
                }
                scheduleBannerAdRefresh(handler, adData, adListener, adManagerAdViewLoadedListener);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adListener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adListener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adListener.onAdClosed();
            }
        });
        // Building the request consumes any cached A9 bid for this placement, so each load uses a
        // given bid at most once.
        AdManagerAdRequest adManagerAdRequest = getPublisherAdRequest(adData.getPlacementId(), adData.getAdType());

        Diagnostics.d(TAG,"ContentUrl: "+adManagerAdRequest.getContentUrl());
        Diagnostics.d(TAG,"Neighbouring ContentUrl: "+adManagerAdRequest.getNeighboringContentUrls());

        adView.loadAd(adManagerAdRequest);
    }

    /**
     * A single AdLoader asks for either a native ad or an Ad Manager banner view with getAdSize's
     * sizes. Which one is delivered decides which listener receives it. The loading flag is set
     * after the request is issued and cleared on both success and failure.
     */
    public void loadNativeAds(AdData adData, NativeAd.OnNativeAdLoadedListener adLoadedListener, AdListener adListener, OnAdManagerAdViewLoadedListener adViewLoadedListener, Handler handler) {
        if (TextUtils.isEmpty(adData.getPlacementId())) return;

        Log.d(BLEND_AD_REQUEST, "Native Loading ⌛️, is_backup_ad = " + adData.getFallBackAd() + ", pid = " + adData.getPlacementId() + ", ad_type " + adData.getAdType());
        AdLoader.Builder builder = new AdLoader.Builder(activityContext, adData.getPlacementId());
        builder.forNativeAd(adLoadedListener);
        builder.forAdManagerAdView(adViewLoadedListener, getAdSize(adData.getAdType()));
        // Muting is read from AdData on every load, so a change to isMuteEnabled takes effect at
        // the next retry or refresh.
        VideoOptions loadOptions = new VideoOptions.Builder().setStartMuted(adData.isMuteEnabled()).build();
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(loadOptions).build();
        builder.withNativeAdOptions(nativeAdOptions);
        builder.withAdManagerAdViewOptions(new AdManagerAdViewOptions.Builder().build());

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adListener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adListener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d(BLEND_AD_REQUEST, "Native Failed ❌ : Reason = " + loadAdError.getMessage() + ", pid = " + adData.getPlacementId() + ", Code = " + loadAdError.getCode() + ", ad_type " + adData.getAdType());


                adData.setAdLoading(false);

                // Same rule as the banner path: a no-fill or internal error sets the fallback flag
                // only for an ad that is not itself the backup.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL || loadAdError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR || loadAdError.getCode() == AdRequest.ERROR_CODE_MEDIATION_NO_FILL) {
                    adData.setTriggerFallback(!adData.getFallBackAd());
                } else {
                    adData.setTriggerFallback(false);
                }

                // The retry works as in the banner path: decrement the count, clear the Handler,
                // then re-enter after getRetryInterval milliseconds with the same AdData.
                int adRetries = adData.getRetryCount();
                if (adRetries > 0) {
                    adData.setRetryCount(--adRetries);
                        handler.removeCallbacksAndMessages(null);
                        Handler mHandler = handler;
                        Log.d(TAG, String.format("Retrying ad load %s for %s more times with delay interval %s",
                                adData.getPlacementId(), adData.getRetryCount(), adData.getRetryInterval()));
                        mHandler.postDelayed(() -> loadNativeAds(adData, adLoadedListener, adListener, adViewLoadedListener, mHandler), adData.getRetryInterval());

                } else {
                    adListener.onAdFailedToLoad(loadAdError);

                    if (adData.isPaused()) {
                        return;
                    }
                    // Once retries are spent, the refresh resets them to MAX_AD_RETRIES and tries
                    // again after the refresh interval.
                    scheduleNativeAdRefresh(handler, adData, adLoadedListener, adListener, adViewLoadedListener);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d(BLEND_AD_REQUEST, "Native Impression ✨️, pid = " + adData.getPlacementId() + ", ad_type " + adData.getAdType());
                adListener.onAdImpression();
                // As with banners, the refresh is driven by the impression, and a paused AdData
                // ends the cycle.
                if (adData.isPaused()) {
                    return;
                }
                scheduleNativeAdRefresh(handler, adData, adLoadedListener, adListener, adViewLoadedListener);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(BLEND_AD_REQUEST, "Native Success ✅️, pid = " + adData.getPlacementId() + ", ad_type " + adData.getAdType());
                adData.setAdLoading(false);
                adListener.onAdLoaded();
            }
        }).build();
        AdManagerAdRequest adManagerAdRequest = getPublisherAdRequest(adData.getPlacementId(), adData.getAdType());

        Diagnostics.d(TAG,"ContentUrl: "+adManagerAdRequest.getContentUrl());
        Diagnostics.d(TAG,"Neighbouring ContentUrl: "+adManagerAdRequest.getNeighboringContentUrls());

        adLoader.loadAd(adManagerAdRequest);
        adData.setAdLoading(true);
    }

    /**
     * Both schedulers clear the fallback flag and restore the retry budget before posting. The
     * next load therefore starts as a primary request with MAX_AD_RETRIES retries, after
     * getRefreshInterval milliseconds.
     */
    private void scheduleNativeAdRefresh(Handler handler, AdData adData, NativeAd.OnNativeAdLoadedListener adLoadedListener, AdListener adListener, OnAdManagerAdViewLoadedListener adViewLoadedListener) {
        adData.setTriggerFallback(false);
        adData.setRetryCount(MAX_AD_RETRIES);

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> loadNativeAds(adData, adLoadedListener, adListener, adViewLoadedListener, handler), adData.getRefreshInterval());
    }

    private void scheduleBannerAdRefresh(Handler handler, AdData adData, AdListener adListener, OnAdManagerAdViewLoadedListener adManagerAdViewLoadedListener) {
        adData.setTriggerFallback(false);
        adData.setRetryCount(MAX_AD_RETRIES);

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> loadAdaptiveBannerAds(adData, adListener, adManagerAdViewLoadedListener, handler), adData.getRefreshInterval());
    }

    /**
     * Worked cases: "small" gives [FLUID, BANNER], "medium" gives [FLUID, MEDIUM_RECTANGLE] and
     * "fullscreen" gives [FLUID, LEADERBOARD]. "smart", "interstitial" or any other value gives
     * [adSize, BANNER] when the static adSize is set, and [FLUID, BANNER] otherwise. A null or
     * empty type skips the switch and returns FLUID with the second slot left null.
     */
    public static AdSize[] getAdSize(String adType) {

        final AdSize[] sizes = new AdSize[2];
        sizes[0] = AdSize.FLUID;

        if (!TextUtils.isEmpty(adType)) {
            switch (adType) {
                case BlendAdManager.AdType.SMALL_BANNER:
                    sizes[1] = AdSize.BANNER;
                    break;
                case AdType.MEDIUM_BANNER:
                    sizes[1] = AdSize.MEDIUM_RECTANGLE;
                    break;
                case AdType.FULL_SCREEN:
                    sizes[1] = AdSize.LEADERBOARD;
                    break;
                case AdType.SMART_BANNER:
                default:
                    // When set, the static size takes FLUID's place instead of being added to it.
                    if (adSize != null) {
                        return new AdSize[]{adSize, AdSize.BANNER};
                    }
                    sizes[1] = AdSize.BANNER;
                    break;
            }
        }
        return sizes;
    }

    /**
     * Returns A9 targeting only when the Amazon config lists this placement and the cache holds a
     * bid for the Amazon placement id mapped to it. Any missing link returns null.
     */
    Map<String, List<String>> getA9BidParams(String placementId) {
        if (amazonConfig == null) {
            return null;
        }
        Map<String, InFeedAdsModel> placements = amazonConfig.getPlacements();
        if (placements == null) {
            return null;
        }
        if (placements.containsKey(placementId)) {
            InFeedAdsModel serverAd = placements.get(placementId);
            if (serverAd != null) {
                A9Bid a9Bid = a9Cache.getA9BidValue(serverAd.getPlacement_id());
                if (a9Bid != null) {
                    Object a9BidValue = a9Bid.getValue();
                    // The bid is removed before it is returned, so a second request for the same
                    // placement gets null until a new bid is cached.
                    a9Cache.removeA9BidValue(a9Bid);
                    return (Map<String, List<String>>) a9BidValue;
                }
            }
        }
        return null;
    }

    /**
     * Null when no BellalinManager was injected; otherwise whatever getBid returns, which the caller
     * null-checks.
     */
    AdRequest.Builder getBellalinBidParams(String placementID) {
        if (bellalinManager == null) {
            return null;
        }
        return bellalinManager.getBid(placementID);
    }

    /**
     * Targeting is added in a fixed order: bellalin bid, A9 bid, listener map, Facebook and Fyber
     * extras, listener hook, then the AdMob privacy bundle. Building a request consumes any cached
     * A9 bid for the placement.
     */
    public AdManagerAdRequest.Builder getPublisherAdRequestBuilder(String placementId, String adType) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        AdRequest.Builder bellalinParams = getBellalinBidParams(placementId);
        if (bellalinParams != null) {
            // The bellalin builder is built only so its custom targeting bundle can be read; those
            // keys are then copied one by one onto the Ad Manager builder.
            AdRequest bellalinRequest = bellalinParams.build();
            Bundle bundle = bellalinRequest.getCustomTargeting();
            Diagnostics.d(TAG, "getPublisherAdRequestBuilder.bellalinParams=" + bundle.size());
            for (String k : bundle.keySet()) {
                Object v = bundle.get(k);
                // A value that is neither a String nor a List fails the cast and is skipped by the
                // catch, so the remaining keys are still copied.
                try {
                    if (v instanceof String) {
                        builder.addCustomTargeting(k, (String) v);
                    } else {
                        builder.addCustomTargeting(k, (List<String>) v);
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
        Map<String, List<String>> a9BidParams = getA9BidParams(placementId);
        if (a9BidParams != null) {
            Diagnostics.d(TAG, "getPublisherAdRequestBuilder.a9BidParams=" + a9BidParams.size());
            for (Map.Entry<String, List<String>> entry : a9BidParams.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        // The listener's map, which is null by default, adds single-value keys after the bid
        // targeting.
        Map<String, String> customTargetingParams = targetingListener.getCustomTargetingParams();
        if (customTargetingParams != null) {
            for (Map.Entry<String, String> entry : customTargetingParams.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        // Both helpers call adType.equals, so adType must be non-null whenever a request is built.
        handleFacebookNativeAd(builder, adType);
        handleFyberNativeAd(builder, adType);
        // The listener hook runs last, after the bellalin, A9 and listener-map targeting and the
        // network extras are on the builder.
        targetingListener.addCustomTargetingParams(placementId, builder, adType);

        Bundle extras = new Bundle();
        // rdp is 1 when the CCPA opt-out flag is set and 0 otherwise. It always goes into the
        // AdMob adapter extras, so every request carries an explicit value.
        if (adUtils.isCCPAFlagOPTOUT()) {
            extras.putInt("rdp", 1);
        } else {
            extras.putInt("rdp", 0);
        }
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder;
    }

    public AdManagerAdRequest getPublisherAdRequest(String placementId, String adType) {
        AdManagerAdRequest b = getPublisherAdRequestBuilder(placementId, adType)
                .build();
        // The log line reads the rdp bundle and the sorted targeting back from the built request,
        // so it shows what is actually sent.
        Diagnostics.d(TAG, "Request Google Ad placementId=" + placementId
                + ", RDP Flag=" + b.getNetworkExtrasBundle(AdMobAdapter.class)
                + ", custom targeting params=" + Utils.logBundleSortedData(b.getCustomTargeting()));
        return b;
    }

    private void handleFacebookNativeAd(AdManagerAdRequest.Builder builder, String adType) {
        // "small" and "smart" ask Facebook for the native-banner format. "medium", "fullscreen",
        // "interstitial" and other values ask for the regular native format.
        boolean isNativeBanner = adType.equals(AdType.SMALL_BANNER) || adType.equals(AdType.SMART_BANNER);
        Bundle bundle = new FacebookExtras().setNativeBanner(isNativeBanner).build();
        builder.addNetworkExtrasBundle(FacebookAdapter.class, bundle);
    }

    private void handleFyberNativeAd(AdManagerAdRequest.Builder builder, String adType) {
        boolean isNativeBanner = adType.equals(AdType.SMALL_BANNER) || adType.equals(AdType.SMART_BANNER);
        // The same native-banner bundle, built with FacebookExtras, is registered under the Fyber
        // adapter class.
        Bundle bundle = new FacebookExtras().setNativeBanner(isNativeBanner).build();
        builder.addNetworkExtrasBundle(FyberMediationAdapter.class, bundle);
    }

    // Define the @AdType annotation
    public @interface AdType {
        /**
         * These strings are what getAdSize and the network-extras helpers compare against. A type
         * outside this set takes getAdSize's default branch.
         */
        String INTERSTITIAL = "interstitial";
        String SMART_BANNER = "smart";
        String MEDIUM_BANNER = "medium";
        String SMALL_BANNER = "small";
        String FULL_SCREEN = "fullscreen";
    }

    public @interface BellalinHeaderType {
        String SMART = "smart";
        String MEDIUM = "medium";
        String SMALL = "small";
    }

    public @interface AmazonHeaderType {
        String INTERSTITIAL = "a9Interstitial";
        String VIDEO = "a9Video";
        String BANNER = "a9Small";
        String MREC = "a9Medium";
    }

    /**
     * Supplies caller targeting in two steps. getCustomTargetingParams is read first and its
     * entries are added. addCustomTargetingParams then receives the builder last, after the bid
     * targeting and network extras are already on it. The default map is null, which adds nothing.
     */
    public interface CustomTargetingListener {
        void addCustomTargetingParams(String placementId, AdManagerAdRequest.Builder builder, String adType);

        default Map<String, String> getCustomTargetingParams() {
            return null;
        }
    }
}
