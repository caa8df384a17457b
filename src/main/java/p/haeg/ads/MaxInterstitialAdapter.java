/*
 * Sits between a MAX interstitial and the app's own listener. internalAdListener, returned by
 * getAdObject, receives the MAX callbacks and forwards each one to externalAdListener when one was
 * supplied. On load it resolves the mediated network from the adapter class name, builds a
 * verification adapter and attaches it. For Facebook and Mintegral the underlying network ad is
 * first dug out of the MaxAd. Display detaches the adapter and hiding stops it.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.InterstitialAd;
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;

public class MaxInterstitialAdapter extends AbstractAdWrapper<MaxInterstitialAd> {

    public final MaxAdListener externalAdListener;

    public final MaxAdListener internalAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Drops the previous load's adapter before a new one is assigned to currentAdapter.
            releaseAdapter();
            AdInfo adInfo = createAdInfo(adRef.get(), null, null);
            // AdInfo records the creative id as its config, the network placement as its mediation
            // id, and the credentials taken from the MaxAd.
            adInfo.setConfig(ad.getCreativeId());
            adInfo.setMediationId(ad.getNetworkPlacement());
            adInfo.setBundle(AppLovinAdHelper.Companion.getCredentials(ad));
            String className = AppLovinAdHelper.Companion.getAdapterClassName(ad);
            // When no SDK resolves from the adapter class name, the method returns early after the
            // external listener gets onAdLoaded for this ad.
            AdSdk adSdk = AdapterFactory.resolveSdk(AdSdk.MAX, false, className, AdFormat.INTERSTITIAL);
            if (adSdk == null) {
                if (externalAdListener != null) {
                    externalAdListener.onAdLoaded(ad);
                }
                return;
            }
            Object adObject = createNetworkAd(adSdk, ad);
            // The factory can return null for an unsupported combination; attach runs only on a
            // non-null adapter.
            currentAdapter = AdapterFactory.buildInterstitialAdapter(parent, listener, null, adInfo, adObject, adSdk);
            if (currentAdapter != null) {
                currentAdapter.attach(adObject);
            }
            // The app hears about the load only after the adapter is attached, so verification is
            // already in place when the app reacts.
            if (externalAdListener != null) {
                externalAdListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (externalAdListener != null) {
                externalAdListener.onAdLoadFailed(adUnitId, error);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (currentAdapter != null) {
                // Detach receives the MAX ad object held in adRef, not the MaxAd passed to this
                // callback.
                currentAdapter.detach(adRef.get());
            }
            if (externalAdListener != null) {
                externalAdListener.onAdDisplayed(ad);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (externalAdListener != null) {
                externalAdListener.onAdDisplayFailed(ad, error);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (currentAdapter != null) {
                // Hiding the ad stops the current adapter before the app's own onAdHidden runs.
                currentAdapter.onStop();
            }
            if (externalAdListener != null) {
                externalAdListener.onAdHidden(ad);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            if (externalAdListener != null) {
                externalAdListener.onAdClicked(ad);
            }
        }
    };

    public MaxInterstitialAdapter(@NonNull AdVerificationReporter holder,
                                  @NonNull AHListener listener,
                                  @Nullable MaxInterstitialAd ad,
                                  @Nullable MaxAdListener externalAdListener) {
        super(holder, listener, ad, AdFormat.INTERSTITIAL);
        this.externalAdListener = externalAdListener;
        destroy();
    }

    @Override
    public void resumeAdState() {
    }

    @Override
    public Object getAdObject() {
        // Returns the listener rather than an ad; this is the object handed out to receive MAX
        // callbacks.
        return internalAdListener;
    }

    @NonNull
    public AdInfo createAdInfo(@Nullable MaxInterstitialAd adView, @Nullable String blockId, @Nullable Object rawContent) {
        return new AdInfo(AdSdk.MAX, adView, adView.getAdUnitId());
    }

    /**
     * For FACEBOOK and MINTEGRAL, and only when that network's class is loaded, it searches the
     * object graph, up to the configured md depth, for an instance of the network's ad class. A
     * found instance replaces the input. Any other SDK, or a failed search, returns the original
     * object.
     */
    public final Object createNetworkAd(@NonNull AdSdk networkSdk, @NonNull Object object) {
        Object adObject = object;
        switch (networkSdk) {
            case FACEBOOK:
                FacebookInterstitialConfig fbAdConfig = (FacebookInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.FACEBOOK, AdFormat.INTERSTITIAL);
                if (AppUtils.isClassPresent("com.facebook.ads.InterstitialAd")) {
                    // The Facebook config is fetched and cast before the class check; its details
                    // supply the search depth.
                    InterstitialAd interstitialAd = ActivityFinder.findInstanceWithDepth(InterstitialAd.class, adObject, fbAdConfig.getAdNetworkDetails().getMd());
                    if (interstitialAd != null) {
                        adObject = interstitialAd;
                    }
                }
                break;
            case MINTEGRAL:
                MintegralInterstitialConfig mIntConfig = (MintegralInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.INTERSTITIAL);
                if (AppUtils.isClassPresent("com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler")) {
                    Integer md = mIntConfig.getDetails().getMd();
                    MBInterstitialVideoHandler interstitialVideoHandler = ActivityFinder.findInstanceWithDepth(MBInterstitialVideoHandler.class, adObject, md);
                    if (interstitialVideoHandler != null) {
                        adObject = interstitialVideoHandler;
                    }
                }
                break;
        }
        return adObject;
    }

    @Override
    public void releaseResources() {
    }

}
