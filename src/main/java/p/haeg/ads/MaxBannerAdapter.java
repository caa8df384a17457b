/*
 * Wraps a MAX banner view and stands in for its MaxAdViewAdListener. releaseResources reads the
 * listener already set on the view and keeps it as externalListener. resumeAdState installs
 * internalListener in its place, and each callback is forwarded to the kept listener. On each
 * load, it works out which mediated network served the ad, looks for that network's own banner
 * view, and builds and attaches a banner adapter for it through AdapterFactory.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.vungle.warren.VungleBanner;

public class MaxBannerAdapter extends AbstractAdWrapper<MaxAdView> {

    /**
     * Not final because releaseResources fills it in after construction. It stays null if no MAX
     * listener was found.
     */
    public MaxAdViewAdListener externalListener;


    public final MaxAdViewAdListener internalListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(MaxAd ad) {
            if (externalListener != null) {
                externalListener.onAdExpanded(ad);
            }
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (externalListener != null) {
                externalListener.onAdCollapsed(ad);
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // The previous load's adapter is released before anything is built for this ad.
            releaseAdapter();

            AdInfo adData = createAdData(adRef.get(), null, null);
            adData.setConfig(ad.getCreativeId());
            adData.setMediationId(ad.getAdUnitId());
            adData.setBundle(AppLovinAdHelper.Companion.getCredentials(ad));

            String adapterClassName = AppLovinAdHelper.Companion.getAdapterClassName(ad);
            // resolveSdk ignores AdSdk.MAX here because auto is false, so the adapter class name
            // alone picks the network. A null result means the name matched nothing allowed, and
            // the app is still told about the load.
            AdSdk sdk = AdapterFactory.resolveSdk(AdSdk.MAX, false, adapterClassName, AdFormat.BANNER);
            if (sdk == null) {
                if (externalListener != null) {
                    externalListener.onAdLoaded(ad);
                }
                return;
            }
            // For APPLOVIN or VUNGLE this may be an inner banner view; for every other network it
            // is the MaxAd itself.
            Object resolvedAd = resolveAdView(sdk, ad);
            // createBannerAdapter repeats resolveSdk with the same arguments and gets a null view
            // group, which only the ADCOLONY banner adapter takes. The null check below covers
            // SDKs with no banner case.
            currentAdapter = AdapterFactory.createBannerAdapter(
                    AdSdk.MAX, false, AppLovinAdHelper.Companion.getAdapterClassName(ad),
                    parent, listener, adData, resolvedAd, null
            );
            if (currentAdapter != null) {
                currentAdapter.attach(resolvedAd);
            }
            if (externalListener != null) {
                externalListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (externalListener != null) {
                externalListener.onAdLoadFailed(adUnitId, error);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (externalListener != null) {
                externalListener.onAdDisplayed(ad);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (externalListener != null) {
                externalListener.onAdHidden(ad);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            if (externalListener != null) {
                externalListener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (externalListener != null) {
                externalListener.onAdDisplayFailed(ad, error);
            }
        }
    };

    public MaxBannerAdapter(AdVerificationReporter adContext, AHListener listener, MaxAdView adObjectRef) {
        super(adContext, listener, adObjectRef, AdFormat.BANNER);
        destroy();
    }

    @Override
    public void releaseResources() {
        // Failures are caught and logged, so the wrapper carries on with externalListener
        // unchanged, possibly null. A listener of any other type is ignored.
        try {
            Object listenerRef = AppLovinAdHelper.Companion.getAdListener(adRef.get());
            if (listenerRef instanceof MaxAdViewAdListener) {
                externalListener = (MaxAdViewAdListener) listenerRef;
            }
        } catch (Exception e) {
            AdLogger.ignoreFlagSevere(e.getMessage(), true);
        }
    }

    @Override
    public void resumeAdState() {
        // With no captured listener, the view keeps its existing listener and this wrapper
        // receives no events.
        if (externalListener != null) {
            adRef.get().setListener(internalListener);
        }
    }

    @Override
    public Object getAdObject() {
        return internalListener;
    }

    public AdInfo createAdData(MaxAdView adObject, String adUnitId, Object listener) {
        // adObject must be non-null here, because getAdUnitId is called on it directly.
        return new AdInfo(AdSdk.MAX, adObject, adObject.getAdUnitId());
    }

    // Looks for the mediated network's own banner view inside the MAX ad, falling back to the ad itself.
    public final Object resolveAdView(AdSdk sdk, Object fallback) {
        // Only APPLOVIN and VUNGLE are searched, each only when its SDK class is present, to a
        // depth taken from that network's banner config. A failed search or any other SDK yields
        // the fallback.
        switch (sdk) {
            case APPLOVIN: {
                AppLovinBannerConfig config = (AppLovinBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.BANNER);
                if (AppUtils.isClassPresent("com.applovin.adview.AppLovinAdView")) {
                    Integer depth = config.getMaxAdViewConfig().getMd();
                    AppLovinAdView v = ActivityFinder.findInstanceWithDepth(AppLovinAdView.class, fallback, depth);
                    return v != null ? v : fallback;
                }
                break;
            }
            case VUNGLE: {
                VungleBannerConfig config = (VungleBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.VUNGLE, AdFormat.BANNER);
                if (AppUtils.isClassPresent("com.vungle.warren.VungleBanner")) {
                    VungleBanner v = ActivityFinder.findInstanceWithDepth(VungleBanner.class, fallback, config.getMaxAdviewConfig().getMd());
                    return v != null ? v : fallback;
                }
                break;
            }
        }
        return fallback;
    }
}
