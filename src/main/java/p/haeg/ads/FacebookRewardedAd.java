/*
 * Wraps a RewardedVideoAd by standing in as its S2S listener: getAdObject and getAd hand out the
 * internal listener, which forwards every callback to the external listener while one is set. When
 * the wrapped ad finishes loading, the internal listener also replaces the current adapter with a
 * new FacebookRewardedAdapter attached to that ad. After destroy clears the external listener,
 * later callbacks reach no one.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

public class FacebookRewardedAd extends AbstractAdWrapper<RewardedVideoAd> {

    public S2SRewardedVideoAdListener externalListener;

    public final S2SRewardedVideoAdListener internalListener = new S2SRewardedVideoAdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            // Identity check: a load event for any other Ad object does not rebuild the adapter,
            // but it is still forwarded below.
            if (adRef.get() == ad) {
                // The previous adapter is released first, so after each load only one adapter
                // tracks the ad.
                releaseAdapter();
                currentAdapter = new FacebookRewardedAdapter(parent, listener, null, createAdInfo(adRef.get(), null, null), adRef.get());
                currentAdapter.attach(adRef.get());
            }

            if (externalListener != null) {
                externalListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (externalListener != null) {
                externalListener.onAdClicked(ad);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (externalListener != null) {
                externalListener.onError(ad, adError);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (externalListener != null) {
                externalListener.onLoggingImpression(ad);
            }
        }

        @Override
        public void onRewardServerFailed() {
            if (externalListener != null) {
                externalListener.onRewardServerFailed();
            }
        }

        @Override
        public void onRewardServerSuccess() {
            if (externalListener != null) {
                externalListener.onRewardServerSuccess();
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            if (externalListener != null) {
                externalListener.onRewardedVideoClosed();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            if (externalListener != null) {
                externalListener.onRewardedVideoCompleted();
            }
        }
    };

    public FacebookRewardedAd(AdVerificationReporter context, AHListener listener, RewardedVideoAd ad, S2SRewardedVideoAdListener externalListener) {
        super(context, listener, ad, AdFormat.REWARDED);
        this.externalListener = externalListener;
    }

    /**
     * ext1 and ext2 are unused. The ad info takes the SDK, the ad and its placement id, so
     * adObject must not be null.
     */
    public AdInfo createAdInfo(RewardedVideoAd adObject, String ext1, Object ext2) {
        return new AdInfo(AdSdk.FACEBOOK, adObject, adObject.getPlacementId());
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after the parent's teardown, so anything still delivered to the internal
        // listener goes nowhere.
        externalListener = null;
    }

    @Override
    public Object getAdObject() {
        return internalListener;
    }

    @Override
    public void resumeAdState() {

    }

    @Override
    public void releaseResources() {

    }

    @Override
    public Object getAd() {
        return getAdObject();
    }
}
