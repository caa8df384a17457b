/*
 * Sits between an InMobiInterstitial and the app's listener. releaseResources finds the original
 * listener inside the ad and keeps it, resumeAdState installs eventListener in its place, and
 * release puts the original back. eventListener forwards each callback to the saved listener. On
 * load success it also creates and attaches a verification adapter, on display it calls detach,
 * and on dismiss it calls onStop.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class InMobiInterstitialAdapter extends AbstractAdWrapper<InMobiInterstitial> {

    /**
     * The app's original listener, found by releaseResources. Every forward checks it for null, so
     * callbacks before it is found are not passed on.
     */
    public InterstitialAdEventListener interstitialListener = null;

    public InMobiInterstitialAdapter(AdVerificationReporter adVerificationStatusPublisher, AHListener AHListener, InMobiInterstitial ad) {
        super(adVerificationStatusPublisher, AHListener, ad, AdFormat.INTERSTITIAL);
        destroy();
    }

    @Override
    public void releaseResources() {
        // Looks inside the wrapped ad, up to depth 3, for an InterstitialAdEventListener instance.
        interstitialListener = ActivityFinder.findInstanceWithDepth(InterstitialAdEventListener.class, adRef.get(), 3);
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            // Replaces the ad's listener. release later restores interstitialListener, so the
            // original must be captured by releaseResources before this runs, or release will
            // install null.
            adRef.get().setListener(eventListener);
        }
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // The original listener is put back before super.release, and the saved reference is
            // cleared only afterwards.
            adRef.get().setListener(interstitialListener);
        }
        super.release();
        interstitialListener = null;
    }

    /**
     * Builds AdInfo for INMOBI with the given config string, which may be null, as
     * handleLoadSucceeded passes it.
     */
    public AdInfo createAdInfo(InMobiInterstitial intersAd, String configJson, Object context) {
        AdInfo adInfo = new AdInfo(AdSdk.INMOBI, intersAd);
        adInfo.setConfig(configJson);
        return adInfo;
    }

    @Override
    public Object getAdObject() {
        // No ad object is exposed through this accessor; it always returns null.
        return null;
    }

    public final InterstitialAdEventListener eventListener = new InterstitialAdEventListener() {

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
            handleLoadSucceeded(ad, info);
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            handleLoadFailed(ad, status);
        }

        @Override
        public void onAdFetchSuccessful(InMobiInterstitial ad, AdMetaInfo info) {
            handleFetchSuccessful(ad, info);
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info) {
            // Verification runs before the app sees the display callback, and it uses the held ad
            // reference rather than the callback's ad argument.
            if (currentAdapter != null) {
                currentAdapter.detach(adRef.get());
            }
            if (interstitialListener != null) interstitialListener.onAdDisplayed(ad, info);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            if (interstitialListener != null) interstitialListener.onAdDisplayFailed(ad);
        }

        @Override
        public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
            handleAdClicked(ad, map);
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewardMap) {
            if (interstitialListener != null)
                interstitialListener.onRewardsUnlocked(ad, rewardMap);
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial ad) {
            if (interstitialListener != null) interstitialListener.onAdWillDisplay(ad);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            if (currentAdapter != null) {
                // The current adapter is stopped before the dismissal reaches the app.
                currentAdapter.onStop();
            }
            if (interstitialListener != null) interstitialListener.onAdDismissed(ad);
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
            if (interstitialListener != null) interstitialListener.onUserLeftApplication(ad);
        }

        public void handleFetchSuccessful(InMobiInterstitial ad, AdMetaInfo info) {
            if (interstitialListener != null) {
                interstitialListener.onAdFetchSuccessful(ad, info);
            }
        }

        public void handleAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
            if (interstitialListener != null) {
                interstitialListener.onAdClicked(ad, map);
            }
        }

        public void handleLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            if (interstitialListener != null) {
                interstitialListener.onAdLoadFailed(ad, status);
            }
        }

        public void handleLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
            // The previous adapter is released before a new one is created, so a repeated load
            // does not leave two adapters active.
            releaseAdapter();
            String impressionId;
            // Takes buyerName from the bid info, or the network name otherwise. Bid info
            // {"buyerName":"netA"} gives "netA"; bid info without that key, or no bid info at all,
            // gives AdSdk.INMOBI.getName().
            if (info.getBidInfo() != null) {
                impressionId = info.getBidInfo().optString("buyerName", AdSdk.INMOBI.getName());
            } else {
                impressionId = AdSdk.INMOBI.getName();
            }
            currentAdapter = AdapterFactory.createInterstitialAdapter(AdSdk.INMOBI, false, impressionId, parent, listener, createAdInfo(adRef.get(), null, null), adRef.get());
            // The factory result can be null, and then nothing is attached and only the forward
            // below runs.
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get());
            }
            // The app is told of the load only after the adapter is attached.
            if (interstitialListener != null) {
                interstitialListener.onAdLoadSucceeded(ad, info);
            }
        }

    };
}
