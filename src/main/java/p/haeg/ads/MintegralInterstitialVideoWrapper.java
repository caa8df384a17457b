/*
 * Wraps a Mintegral interstitial video handler. resumeAdState sets internalListener on the
 * handler. releaseResources looks for an InterstitialVideoListener reachable from the handler and
 * keeps it as delegateListener. On a load success the internal listener swaps in a new
 * MintegralInterstitialVerifier before relaying, and release puts the delegate back on the handler
 * and then drops it.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

/**
 * Wraps a Mintegral interstitial video handler. It installs its own listener to build a currentAdapter on
 * each load, and forwards every callback to the app's listener when one was found.
 */
public class MintegralInterstitialVideoWrapper extends AbstractAdWrapper<MBInterstitialVideoHandler> {

    /**
     * Set only by releaseResources. While it is null, callbacks still do their own work, such as
     * building the verifier, but reach no app listener.
     */
    public InterstitialVideoListener delegateListener = null;

    public final InterstitialVideoListener internalListener = new InterstitialVideoListener() {
        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            if (delegateListener != null) {
                delegateListener.onAdClose(ids, rewardInfo);
            }
        }

        @Override
        public void onAdCloseWithIVReward(MBridgeIds ids, RewardInfo rewardInfo) {
            if (delegateListener != null) {
                delegateListener.onAdCloseWithIVReward(ids, rewardInfo);
            }
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            if (delegateListener != null) {
                delegateListener.onAdShow(ids);
            }
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            if (delegateListener != null) {
                delegateListener.onEndcardShow(ids);
            }
        }

        @Override
        public void onLoadSuccess(MBridgeIds ids) {
            // Each successful load builds a new currentAdapter, which is told about the ad before the
            // app's listener runs.
            releaseAdapter();
            // createAdapter is given null for the unit id, so this AdInfo's config is null.
            currentAdapter = new MintegralInterstitialVerifier(
                    parent,
                    listener,
                    null,
                    createAdapter(adRef.get(), null, null),
                    adRef.get()
            );
            currentAdapter.attach(adRef.get());
            if (delegateListener != null) {
                delegateListener.onLoadSuccess(ids);
            }
        }

        @Override
        public void onShowFail(MBridgeIds ids, String s) {
            if (delegateListener != null) {
                delegateListener.onShowFail(ids, s);
            }
        }

        @Override
        public void onVideoAdClicked(MBridgeIds ids) {
            if (delegateListener != null) {
                delegateListener.onVideoAdClicked(ids);
            }
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            if (delegateListener != null) {
                delegateListener.onVideoComplete(ids);
            }
        }

        @Override
        public void onVideoLoadFail(MBridgeIds ids, String s) {
            if (delegateListener != null) {
                delegateListener.onVideoLoadFail(ids, s);
            }
        }

        @Override
        public void onVideoLoadSuccess(MBridgeIds ids) {
            if (delegateListener != null) {
                delegateListener.onVideoLoadSuccess(ids);
            }
        }
    };

    public MintegralInterstitialVideoWrapper(
            MBInterstitialVideoHandler interstitialAd,
            AdVerificationReporter parent,
            AHListener listener
    ) {
        super(parent, listener, interstitialAd, AdFormat.INTERSTITIAL);
        destroy();
    }

    @Override
    public Object getAdObject() {
        // No ad object is exposed; the listener goes straight onto the handler in resumeAdState.
        return null;
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            adRef.get().setInterstitialVideoListener(internalListener);
        }
    }

    @Override
    public void releaseResources() {
        // The search starts at the handler and goes to depth 3. If no listener is found,
        // delegateListener stays as returned.
        delegateListener = ActivityFinder.findInstanceWithDepth(
                InterstitialVideoListener.class,
                adRef.get(),
                3
        );
    }

    public AdInfo createAdapter(MBInterstitialVideoHandler handler, String unitId, Object listener) {
        // unitId is stored through setConfig as given, null included.
        AdInfo adapter = new AdInfo(AdSdk.MINTEGRAL, handler);
        adapter.setConfig(unitId);
        return adapter;
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // Puts back the delegate found earlier, or null if none was found, before the base
            // release runs.
            adRef.get().setInterstitialVideoListener(delegateListener);
        }
        super.release();
        delegateListener = null;
    }
}
