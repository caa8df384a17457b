// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

/** A load reports success on the main looper; show displays nothing and reports display, then dismissal. */
public class InMobiInterstitial {
    private final long placementId;
    private InterstitialAdListener2 adListener2;
    private InterstitialAdEventListener eventListener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.adListener2 = listener;
    }

    public void setListener(InterstitialAdEventListener listener) { eventListener = listener; }

    /**
     * This load always succeeds here, whereas InMobi can report a failed load.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            AdMetaInfo info = new AdMetaInfo(String.valueOf(placementId));
            if (eventListener != null) {
                eventListener.onAdFetchSuccessful(this, info);
                eventListener.onAdLoadSucceeded(this, info);
            }
            if (adListener2 != null) {
                adListener2.onAdReceived(this);
                adListener2.onAdLoadSucceeded(this);
            }
        });
    }

    public boolean isReady() { return ready; }

    /**
     * Unlike InMobi, which opens a full-screen ad and reports dismissal when the user closes it,
     * this shows nothing and reports will-display, displayed and dismissed at once on the calling
     * thread.
     */
    public void show() {
        ready = false;
        AdMetaInfo info = new AdMetaInfo(String.valueOf(placementId));
        if (eventListener != null) {
            eventListener.onAdWillDisplay(this);
            eventListener.onAdDisplayed(this, info);
            eventListener.onAdDismissed(this);
        }
        if (adListener2 != null) {
            adListener2.onAdWillDisplay(this);
            adListener2.onAdDisplayed(this);
            adListener2.onAdDismissed(this);
        }
    }

    /** The 7.x listener. */
    public interface InterstitialAdListener2 {
        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdDismissed(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }
}
