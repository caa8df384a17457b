/*
 * Sits between Fyber FairBid rewarded callbacks and the caller's own listener. getAdObject hands
 * out fairBidListener, and each of its callbacks is forwarded to delegateListener when one is set.
 * onAvailable replaces currentAdapter with a new adapter built from the placement ID and attaches
 * it to the ad, and onShow detaches it. currentAdapter is the state shared by these two callbacks.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.fyber.rewarded.FyberRewardedAd;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

public class FyberRewardedAdWrapper extends AbstractAdWrapper<FyberRewardedAd> {

    public final RewardedListener delegateListener;

    public FyberRewardedAdWrapper(AdVerificationReporter parent, AHListener listener, FyberRewardedAd adObject, RewardedListener delegateListener) {
        super(parent, listener, adObject, AdFormat.REWARDED);
        this.delegateListener = delegateListener;
        // Instance field initializers, fairBidListener included, have already run by this point,
        // so destroy runs with the listener and the delegate both in place.
        destroy();
    }

    /**
     * This is the listener handed out by getAdObject(). delegateListener may be null, so
     * every forward is guarded.
     */
    public final RewardedListener fairBidListener = new RewardedListener() {
        @Override
        public void onAvailable(final String placementId) {
            // Releases any adapter left by an earlier onAvailable before building the new one.
            releaseAdapter();
            // No HTML or creative ID is known at this point, so both are passed as null, and the
            // placement ID reported by the callback becomes the mediation ID.
            AdInfo adWrapper = createAdWrapper(adRef.get(), null, null);
            adWrapper.setMediationId(placementId);
            // The factory can return null, which is why attach is guarded.
            currentAdapter = new FyberRewardedAdapterFactory().create(parent, listener, null, adWrapper, adRef.get());
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get());
            }
            // The delegate receives onAvailable only after the adapter has been set up.
            if (delegateListener != null) {
                delegateListener.onAvailable(placementId);
            }
        }

        @Override
        public void onUnavailable(String placementId) {
            if (delegateListener != null) {
                delegateListener.onUnavailable(placementId);
            }
        }

        @Override
        public void onShow(final String placementId, final ImpressionData impressionData) {
            // Showing the ad ends the adapter's attachment, and the delegate is told afterwards.
            if (currentAdapter != null) {
                currentAdapter.detach(adRef.get());
            }
            if (delegateListener != null) {
                delegateListener.onShow(placementId, impressionData);
            }
        }

        @Override
        public void onShowFailure(String placementId, ImpressionData impressionData) {
            if (delegateListener != null) {
                delegateListener.onShowFailure(placementId, impressionData);
            }
        }

        @Override
        public void onClick(String placementId) {
            if (delegateListener != null) {
                delegateListener.onClick(placementId);
            }
        }

        @Override
        public void onCompletion(String placementId, boolean success) {
            if (delegateListener != null) {
                delegateListener.onCompletion(placementId, success);
            }
        }

        @Override
        public void onHide(String placementId) {
            if (delegateListener != null) {
                delegateListener.onHide(placementId);
            }
        }

        @Override
        public void onRequestStart(String placementId, String requestId) {
            if (delegateListener != null) {
                delegateListener.onRequestStart(placementId, requestId);
            }
        }
    };

    @Override
    public Object getAdObject() {
        return fairBidListener;
    }

    /**
     * Builds an AdInfo for the FYBER SDK from the ad's placement ID and stores html as its config.
     */
    public AdInfo createAdWrapper(FyberRewardedAd adObject, String html, Object creativeId) {
        AdInfo adInfo = new AdInfo(AdSdk.FYBER, adObject.getPlacementId());
        adInfo.setConfig(html);
        return adInfo;
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void resumeAdState() {

    }
}
