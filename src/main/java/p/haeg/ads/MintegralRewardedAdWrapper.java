/*
 * Sits between a MBRewardVideoHandler and the app's listener. internalListener is set on the
 * handler and forwards each event to listenerProxy. listenerProxy is the RewardVideoListener that
 * releaseResources finds within depth 3 of the handler. On load success, a fresh
 * MintegralRewardedAd adapter is built and attached before the app hears of it. release puts
 * listenerProxy back on the handler and then clears it.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

public class MintegralRewardedAdWrapper extends AbstractAdWrapper<MBRewardVideoHandler> {

    /**
     * Stays null until releaseResources finds a listener; every forward checks for null, so events
     * are dropped while it is unset.
     */
    public RewardVideoListener listenerProxy = null;
    public final RewardVideoListener internalListener = new RewardVideoListener() {
        @Override
        public void onAdShow(MBridgeIds mBridgeIds) {
            if (listenerProxy != null) {
                listenerProxy.onAdShow(mBridgeIds);
            }
        }

        @Override
        public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
            if (listenerProxy != null) {
                listenerProxy.onAdClose(mBridgeIds, rewardInfo);
            }
        }

        @Override
        public void onEndcardShow(MBridgeIds mBridgeIds) {
            if (listenerProxy != null) {
                listenerProxy.onEndcardShow(mBridgeIds);
            }
        }

        @Override
        public void onVideoComplete(MBridgeIds mBridgeIds) {
            if (listenerProxy != null) {
                listenerProxy.onVideoComplete(mBridgeIds);
            }
        }

        @Override
        public void onLoadSuccess(MBridgeIds mBridgeIds) {
            // Each successful load replaces the previous adapter with a fresh one.
            releaseAdapter();
            // The adapter is built and attached to the handler before onLoadSuccess reaches the
            // app's listener.
            currentAdapter = new MintegralRewardedAd(parent, listener, null, createAdInfo(adRef.get(), null, null), adRef.get());
            currentAdapter.attach(adRef.get());
            if (listenerProxy != null) {
                listenerProxy.onLoadSuccess(mBridgeIds);
            }
        }

        @Override
        public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
            if (listenerProxy != null) {
                listenerProxy.onVideoLoadSuccess(mBridgeIds);
            }
        }

        @Override
        public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
            if (listenerProxy != null) {
                listenerProxy.onVideoLoadFail(mBridgeIds, errorMsg);
            }
        }

        @Override
        public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
            if (listenerProxy != null) {
                listenerProxy.onShowFail(mBridgeIds, errorMsg);
            }
        }

        @Override
        public void onVideoAdClicked(MBridgeIds mBridgeIds) {
            if (listenerProxy != null) {
                listenerProxy.onVideoAdClicked(mBridgeIds);
            }
        }
    };

    public MintegralRewardedAdWrapper(MBRewardVideoHandler mBRewardVideoHandler, AdVerificationReporter parent, AHListener listener) {
        super(parent, listener, mBRewardVideoHandler, AdFormat.REWARDED);
        destroy();
    }

    @Override
    public void releaseResources() {
        // Searches the handler's object graph, up to depth 3, for the listener that events will be
        // forwarded to.
        listenerProxy = ActivityFinder.findInstanceWithDepth(RewardVideoListener.class, adRef.get(), 3);
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            // Only resumeAdState puts internalListener on the handler; until then the handler
            // keeps its own listener.
            adRef.get().setRewardVideoListener(internalListener);
        }
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // Gives the handler back the app's listener before base cleanup.
            adRef.get().setRewardVideoListener(listenerProxy);
        }
        super.release();
        listenerProxy = null;
    }

    @Override
    public Object getAdObject() {
        // This wrapper exposes no ad object.
        return null;
    }

    public AdInfo createAdInfo(MBRewardVideoHandler ad, String cid, Object payload) {
        // cid is stored as the config and payload is ignored.
        AdInfo rewardInfo = new AdInfo(AdSdk.MINTEGRAL, ad);
        rewardInfo.setConfig(cid);
        return rewardInfo;
    }
}
