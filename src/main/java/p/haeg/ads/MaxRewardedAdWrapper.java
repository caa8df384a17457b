/*
 * Puts a verification step between a MAX rewarded ad and the publisher's listener.
 * internalListener, returned by getAdObject, forwards every callback to externalListener when one
 * is set. onAdLoaded first resolves which network served the ad, then builds and attaches a
 * rewarded adapter for it; the display callbacks detach that adapter once per load, and onAdHidden
 * stops it. The shown flag links load and display: releaseAdapter and release clear it so each new
 * load can detach again.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.mbridge.msdk.out.MBBidRewardVideoHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class MaxRewardedAdWrapper extends AbstractAdWrapper<MaxRewardedAd> {
    public final MaxRewardedAdListener externalListener;
    /**
     * One-shot guard per load: getAndSet lets only the first of onAdDisplayed and
     * onRewardedVideoStarted run detach, even when they arrive on different threads.
     */
    public AtomicBoolean shown = new AtomicBoolean(false);
    public final MaxRewardedAdListener internalListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            // Releases the previous load's adapter and resets shown before a new adapter is built.
            releaseAdapter();
            AdInfo adInfo = createAdInfo(adRef.get(), null, null);
            adInfo.setConfig(maxAd.getCreativeId());
            adInfo.setMediationId(maxAd.getNetworkPlacement());
            adInfo.setAdObject(AppLovinAdHelper.Companion.getCredentials(maxAd));
            String adapterClassName = AppLovinAdHelper.Companion.getAdapterClassName(maxAd);
            // Maps the MAX adapter class name to the underlying network; null means no supported
            // network, so the publisher is only notified.
            AdSdk adSdk = AdapterFactory.resolveSdk(AdSdk.MAX, false, adapterClassName, AdFormat.REWARDED);
            if (adSdk == null) {
                if (externalListener != null) {
                    externalListener.onAdLoaded(maxAd);
                }
                return;
            }
            Object ad = findActualAd(adSdk, maxAd);
            // May return null, in which case nothing is attached but the publisher is still
            // notified.
            currentAdapter = AdapterFactory.buildRewardedAdapter(parent, listener, null, adInfo, ad, adSdk);
            if (currentAdapter != null) {
                currentAdapter.attach(ad);
            }
            // Forwarding comes last, so the adapter is already attached when the publisher's
            // onAdLoaded runs.
            if (externalListener != null) {
                externalListener.onAdLoaded(maxAd);
            }
        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            if (externalListener != null) {
                externalListener.onAdLoadFailed(s, maxError);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            if (currentAdapter != null) {
                if (!shown.getAndSet(true)) {
                    currentAdapter.detach(adRef.get());
                }
            }
            if (externalListener != null) {
                externalListener.onAdDisplayed(maxAd);
            }
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            if (currentAdapter != null) {
                // Hiding stops the adapter but does not reset shown; that happens on the next load
                // through releaseAdapter.
                currentAdapter.onStop();
            }
            if (externalListener != null) {
                externalListener.onAdHidden(maxAd);
            }
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            if (externalListener != null) {
                externalListener.onAdClicked(maxAd);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            if (externalListener != null) {
                externalListener.onAdDisplayFailed(maxAd, maxError);
            }
        }

        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            if (externalListener != null) {
                externalListener.onUserRewarded(maxAd, maxReward);
            }
        }

        @Override
        public void onRewardedVideoStarted(MaxAd maxAd) {
            // The same guarded detach as onAdDisplayed; whichever callback fires first wins.
            if (currentAdapter != null) {
                if (!shown.getAndSet(true)) {
                    currentAdapter.detach(adRef.get());
                }
            }
            if (externalListener != null) {
                externalListener.onRewardedVideoStarted(maxAd);
            }
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd maxAd) {
            if (externalListener != null) {
                externalListener.onRewardedVideoCompleted(maxAd);
            }
        }
    };

    public MaxRewardedAdWrapper(AdVerificationReporter adVerificationReporter, AHListener autoreportListener, MaxRewardedAd maxRewardedAd, MaxRewardedAdListener externalListener) {
        super(adVerificationReporter, autoreportListener, maxRewardedAd, AdFormat.REWARDED);
        this.externalListener = externalListener;
        destroy();
    }

    @Override
    public Object getAdObject() {
        return internalListener;
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void releaseAdapter() {
        super.releaseAdapter();
        shown.set(false);
    }

    @Override
    public void resumeAdState() {
    }

    @Override
    public void release() {
        super.release();
        shown.set(false);
    }

    // For Mintegral, looks up the underlying reward video handler inside the MAX ad
    public final Object findActualAd(AdSdk sdk, Object ad) {
        // Only MINTEGRAL is special-cased. Every other sdk, a missing Mintegral SDK class, or a
        // search that finds nothing returns the MaxAd unchanged.
        switch (sdk) {
            case MINTEGRAL: {
                MintegralRewardedConfig cachedConf = (MintegralRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.REWARDED);
                // Guards the MBBidRewardVideoHandler class reference below, which would throw
                // NoClassDefFoundError if the Mintegral SDK were absent.
                if (AppUtils.isClassPresent("com.mbridge.msdk.out.MBBidRewardVideoHandler")) {
                    Object rootAd = this.adRef.get();
                    Integer md = cachedConf.getMaxAdviewConfig().getMd();
                    // Searches from the MaxRewardedAd, not the MaxAd, down to the depth md taken
                    // from the Mintegral rewarded config.
                    MBBidRewardVideoHandler actualAdObject = ActivityFinder.findInstanceWithDepth(MBBidRewardVideoHandler.class, rootAd, md);
                    if (actualAdObject != null) {
                        return actualAdObject;
                    }
                }
                break;
            }
            default:
                break;
        }
        return ad;
    }

    /**
     * The string and object arguments are ignored. maxRewardedAd must be non-null, since its ad
     * unit id becomes the AdInfo's unit id.
     */
    public AdInfo createAdInfo(MaxRewardedAd maxRewardedAd, String s, Object o) {
        return new AdInfo(AdSdk.MAX, maxRewardedAd, maxRewardedAd.getAdUnitId());
    }
}
