package com.mibefen.sdk.engine;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.BaseAdView;
import com.mibefen.sdk.configuration.AHSdkConfiguration;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlinx.coroutines.Dispatchers;
import p.haeg.ads.AbstractAdWrapper;
import p.haeg.ads.AdInfo;
import p.haeg.ads.AdInstance;
import p.haeg.ads.AdLifecycle;
import p.haeg.ads.AdLifecycleObserverRegistry;
import p.haeg.ads.AdUnsupportedException;
import p.haeg.ads.AdVerificationReporter;
import p.haeg.ads.AdLogger;
import p.haeg.ads.AdStateRegistry;
import p.haeg.ads.AdWrapperFactory;
import p.haeg.ads.AdapterFactory;
import p.haeg.ads.AdapterManager;
import p.haeg.ads.BlockMatch;
import p.haeg.ads.DomainRuleMatcher;
import p.haeg.ads.NativeAdTypeResolver;
import p.haeg.ads.ResultStatus;
import p.haeg.ads.SdkConfig;
import p.haeg.ads.SdkManager;
import p.haeg.ads.SdkStorage;
import p.haeg.ads.UrlScanner;

/**
 * The public entry of the ad-quality SDK. initialize starts the engine's configuration sync
 * (SdkManager: blocking rules, SDK config, wrapper); the ads handed in afterwards are checked by
 * the engine's rule matcher (DomainRuleMatcher) against the URLs the engine finds in them
 * (UrlScanner). A banner stays watched until it is removed or its screen is destroyed.
 */
public final class MibeFen {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final Map<Object, AHListener> banners = Collections.synchronizedMap(new WeakHashMap<>());
    private static final DirectMediation directMediation = new DirectMediation();
    private static final AdStateRegistry<AdInstance> adStates = new AdStateRegistry<>();
    private static Context context;
    private static AHSdkConfiguration configuration;

    private MibeFen() {
    }

    /**
     * Keeps the configuration, then starts the periodic sync of the engine's configs. The listener
     * hears of the first sync round: success, or failure when a config could not be fetched and
     * none is cached.
     */
    public static void initialize(Context ctx, AHSdkConfiguration sdkConfiguration, OnMibeFenInitializationCompleteListener listener) {
        if (sdkConfiguration == null || sdkConfiguration.getApiKey() == null || sdkConfiguration.getApiKey().isEmpty()) {
            if (listener != null) listener.onFailure(InitializationFailureReason.MISSING_API_KEY);
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        configuration = sdkConfiguration;
        SdkStorage.getInstance(context);
        // The blocking-rule loader reads the key when SdkManager builds it.
        SdkConfig.Companion.setApiKey(sdkConfiguration.getApiKey());
        SdkManager.INSTANCE.init(Dispatchers.getIO(), Dispatchers.getMain(), status -> {
            if (status == ResultStatus.FAILURE_AND_STOP) {
                initialized.set(false);
                if (listener != null) listener.onFailure(InitializationFailureReason.CONFIGURATION_SYNC_FAILED);
                return;
            }
            // Each successful round brings a fresh SDK config: the adapter configs are rebuilt from it.
            AdapterManager.getInstance().reset();
            if (status == ResultStatus.SUCCESS) {
                initialized.set(true);
                if (listener != null) listener.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    public static Context getContext() {
        return context;
    }

    public static AHSdkConfiguration getGeSdkConfiguration() {
        return configuration;
    }

    public static DirectMediation useAsDirectMediation() {
        return directMediation;
    }

    /**
     * Watches a banner view that an ad loader delivered: the URLs of the creative it shows are
     * checked, and the listener hears when a blocking rule matches. The banner is dropped when its
     * screen is destroyed.
     */
    public static void addBannerViewFromAdLoader(AdSdk adSdk, Object bannerView, AHListener listener) {
        if (bannerView == null) return;
        banners.put(bannerView, listener);
        if (bannerView instanceof View && ((View) bannerView).getContext() instanceof LifecycleOwner) {
            AdLifecycleObserver.Companion.attachBanner(bannerView, ((LifecycleOwner) ((View) bannerView).getContext()).getLifecycle());
        }
        try {
            // A network's own banner view is wrapped by the engine, which verifies the ads it loads.
            AdVerificationReporter reporter = new AdVerificationReporter();
            AdInstance wrapper = AdWrapperFactory.createBannerAd(adSdk, reporter, bannerView, null, listener);
            if (wrapper != null) {
                adStates.putAd(AdFormat.BANNER, bannerView, wrapper);
                // The banner arrives loaded: the network's banner check runs on its present creative
                // now, as the wrapper's own check of a load it sees; the wrapper releases it.
                if (wrapper instanceof AbstractAdWrapper && isInitialized()) {
                    String unitId = bannerView instanceof BaseAdView ? ((BaseAdView) bannerView).getAdUnitId() : null;
                    AdLifecycle check = AdapterFactory.buildBannerAdapter(reporter, listener, null, new AdInfo(adSdk, bannerView, unitId), bannerView, null, adSdk);
                    ((AbstractAdWrapper<?>) wrapper).currentAdapter = check;
                    if (check != null) check.attach(bannerView);
                }
                return;
            }
        } catch (AdUnsupportedException | RuntimeException e) {
            AdLogger.ignoreException(e);
        }
        if (!isInitialized()) return;
        UrlScanner.scanAsync(bannerView, urls -> {
            AdResult result = check(urls);
            AHListener watcher = banners.get(bannerView);
            if (result.getAdStateResult() == AdStateResult.BLOCKED && watcher != null) {
                watcher.onAdBlocked(bannerView, null, AdFormat.BANNER, result.getBlockReasons());
            }
        });
    }

    public static void removeBannerView(Object bannerView) {
        if (bannerView == null) return;
        banners.remove(bannerView);
        adStates.removeAdForFormat(AdFormat.BANNER, bannerView);
        AdLifecycleObserverRegistry.INSTANCE.disposeFor(bannerView);
    }

    public static void removeInterstitial(Object interstitial) {
        AdLifecycleObserverRegistry.INSTANCE.disposeFor(interstitial);
    }

    public static void removeRewardedAd(Object rewardedAd) {
        AdLifecycleObserverRegistry.INSTANCE.disposeFor(rewardedAd);
    }

    /**
     * Checks a loaded native ad against the blocking rules: BLOCKED (with the rules' reasons) when
     * a URL in its assets matches one, VERIFIED otherwise, UNKNOWN before initialisation.
     */
    public static AdResult shouldBlockNativeAd(AdSdk adSdk, Object nativeAd) {
        if (!isInitialized() || nativeAd == null) {
            return new AdResult(AdStateResult.UNKNOWN);
        }
        try {
            // The engine's native verifier for the network's ad class; other objects are scanned.
            AdInstance verifier = NativeAdTypeResolver.createAdWrapper(adSdk, new AdVerificationReporter(), nativeAd);
            if (verifier != null) return verifier.getResult();
        } catch (AdUnsupportedException | RuntimeException e) {
            AdLogger.ignoreException(e);
        }
        return check(UrlScanner.scanUrls(nativeAd));
    }

    private static AdResult check(Set<String> urls) {
        AdResult result = new AdResult(AdStateResult.VERIFIED);
        if (urls == null) return result;
        DomainRuleMatcher matcher = new DomainRuleMatcher();
        for (String url : urls) {
            try {
                BlockMatch match = matcher.checkUrlSafe(url);
                if (match.isMatch()) {
                    result.changeAdStateIfNeeded(match.getState());
                    result.addReason(match.getBlockReason());
                }
            } catch (Exception e) {
                AdLogger.ignoreException(e);
            }
        }
        return result;
    }

    /** Whether the publisher verifies ads itself through direct mediation (never in this app). */
    public static final class DirectMediation {
        public boolean isMediationIntegrated() {
            return false;
        }
    }
}
