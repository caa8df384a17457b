/*
 * Wraps a Vungle rewarded ad's PlayAdCallback so verification runs alongside the publisher's
 * callback. playListener, returned by getAdObject, forwards each event to externalPlayListener
 * when one is set, except creativeId, which is dropped. Verification starts in onAdStart, which
 * builds a VungleRewardedAdapter and detaches it at once, and stops in the three-argument onAdEnd.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.vungle.rewarded.VungleRewardedAd;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

public class VungleRewardedWrapper extends AbstractAdWrapper<VungleRewardedAd> {
    public final PlayAdCallback externalPlayListener;
    public final PlayAdCallback playListener = new PlayAdCallback() {
        @Override
        public void onAdStart(String s) {
            // Each start builds a fresh adapter and an AdInfo with a null config, replacing
            // whatever currentAdapter held.
            currentAdapter = new VungleRewardedAdapter(parent, listener, null, createAdInfo(adRef.get(), null, null), adRef);
            // detach gets null, because the adapter already received adRef in its constructor.
            currentAdapter.detach(null);

            if (externalPlayListener != null) {
                externalPlayListener.onAdStart(s);
            }
        }

        @Override
        public void onAdEnd(String s, boolean b, boolean b1) {
            // currentAdapter is null when onAdEnd arrives without a preceding onAdStart.
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (externalPlayListener != null) {
                externalPlayListener.onAdEnd(s, b, b1);
            }
        }

        @Override
        public void onError(String s, VungleException e) {
            if (externalPlayListener != null) {
                externalPlayListener.onError(s, e);
            }
        }

        // Unlike the three-argument overload, this one only forwards and does not stop the
        // adapter.
        @Override
        public void onAdEnd(String s) {
            if (externalPlayListener != null) {
                externalPlayListener.onAdEnd(s);
            }
        }

        @Override
        public void onAdClick(String s) {
            if (externalPlayListener != null) {
                externalPlayListener.onAdClick(s);
            }
        }

        @Override
        public void onAdLeftApplication(String s) {
            if (externalPlayListener != null) {
                externalPlayListener.onAdLeftApplication(s);
            }
        }

        // Swallowed: neither forwarded nor stored.
        @Override
        public void creativeId(String s) {
        }

        @Override
        public void onAdViewed(String s) {
            if (externalPlayListener != null) {
                externalPlayListener.onAdViewed(s);
            }
        }

        @Override
        public void onAdRewarded(String s) {
            if (externalPlayListener != null) {
                externalPlayListener.onAdRewarded(s);
            }
        }
    };

    public VungleRewardedWrapper(AdVerificationReporter adVerificationReporter, AHListener autoreportListener, PlayAdCallback playAdCallback, VungleRewardedAd vungleRewardedAd) {
        super(adVerificationReporter, autoreportListener, vungleRewardedAd, AdFormat.REWARDED);
        externalPlayListener = playAdCallback;
        destroy();
    }

    /**
     * The callback handed out is playListener, not externalPlayListener.
     */
    @Override
    public Object getAdObject() {
        return playListener;
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void resumeAdState() {
    }

    /**
     * Uses the placement reference id as the unit id and stores s as the config; the object
     * argument is ignored.
     */
    public AdInfo createAdInfo(VungleRewardedAd vungleRewardedAd, String s, Object o) {
        AdInfo adInfo = new AdInfo(AdSdk.VUNGLE, vungleRewardedAd, vungleRewardedAd.getPlacementReferenceId());
        adInfo.setConfig(s);
        return adInfo;
    }
}
