// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

/** A load shows a plain coloured placeholder and reports success on the main looper. */
public class InMobiBanner extends RelativeLayout {
    private final long placementId;
    private BannerAdListener bannerAdListener;
    private BannerAdEventListener eventListener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setEnableAutoRefresh(boolean enable) {}

    public void setListener(BannerAdListener listener) { bannerAdListener = listener; }

    public void setListener(BannerAdEventListener listener) { eventListener = listener; }

    /**
     * Unlike InMobi, which requests an ad and can report a failed load, this load always posts
     * success to the main looper after filling the banner with a light-grey placeholder view.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            AdMetaInfo info = new AdMetaInfo(String.valueOf(placementId));
            if (eventListener != null) {
                eventListener.onAdFetchSuccessful(this, info);
                eventListener.onAdLoadSucceeded(this, info);
            }
            if (bannerAdListener != null) bannerAdListener.onAdLoadSucceeded(this);
        });
    }

    /** The 7.x listener. */
    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }
}
