/*
 * Wraps one AdView from the ad library, binding it to a placement and acting as its listener. The
 * builder supplies either an AdView instance or a layout resource id looked up in the activity.
 * Lifecycle and visibility calls pass straight to that view and do nothing if no view was found.
 * Listener callbacks log diagnostics and Flurry events and merge the builder's targeting map into
 * each request.
 */
package com.cysario.baconreader.ads;

import android.app.Activity;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.cysario.adlib.AdView;
import com.cysario.baconreader.Diagnostics;
import com.cysario.baconreader.data.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class BaconReaderAdView implements AdView.AdViewListener {
    private Builder config;
    @SuppressWarnings("FieldCanBeLocal") private AdView adView;
    public static final String TAG = "1LAdView";

    public static class Builder {
        private Activity activity;
        private String placementId;
        /**
         * setTargetParams replaces this map with the caller's own instance, so onChangeSubreddit
         * writes into the map the caller passed.
         */
        private HashMap<String, String> targetParams = new HashMap<>();
        private AdView adView;
        private int adViewResourceId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTargetParams(HashMap<String, String> targetParams) {
            this.targetParams = targetParams;
            return this;
        }

        public Builder setAdView(int resourceId) {
            this.adViewResourceId = resourceId;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setAdView(AdView adView) {
            this.adView = adView;
            return this;
        }

        public BaconReaderAdView create() {
            return new BaconReaderAdView(this);
        }
    }

    private BaconReaderAdView(Builder config) {
        this.config = config;
        if (config.adView != null) {
            this.adView = config.adView;
        } else {
            // Zero, the unset default, skips the lookup; findViewById can also return null when
            // the id is not in the current layout.
            if (config.adViewResourceId > 0) {
                this.adView = (AdView) this.config.activity.findViewById(config.adViewResourceId);
            }
        }
        // Placement and listener are set only when a view was resolved, which is why every later
        // method checks for null.
        if (this.adView != null) {
            this.adView.setPlacementId(this.config.placementId);
            adView.setListener(this); // set 1LAds listener
        }
    }

    @Override
    public boolean onAdClicked(AdView adView, String url) {
        return false;
    }

    @Override
    public void onFullScreenWebViewClosed(AdView adView) {
    }

    @Override
    public void onAdReceived(AdView adView) {
        // The event name depends on the user's gold status at the moment the ad arrives.
        Diagnostics.i(TAG, SessionManager.isGold() ? "ad_receive_gold" : "ad_receive_non_gold");
        FlurryAgent.logEvent(SessionManager.isGold() ? "ad_receive_gold" : "ad_receive_non_gold");
    }

    @Override
    public void onAdRequestFailed(AdView adview, int errorcode, String errormessage) {
        Diagnostics.e(TAG, "onAdRequestFailed " + errormessage);
    }

    @Override
    public void onSetTargetParams(AdView adview, SimpleArrayMap<String, String> targetingparams) {
        Diagnostics.i(TAG, "onSetTargetParams");

        // Builder values replace any same-named keys already in the library's map.
        for (Map.Entry<String, String> entry: config.targetParams.entrySet()) {
            targetingparams.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onAdRequested(AdView adview) {
        Diagnostics.i(TAG, "onAdRequested w/adView = " + (adview != null));
    }

    public void hide() {
        if (adView != null) adView.setVisibility(View.GONE);
    }

    public void show() {
        if (adView != null) adView.setVisibility(View.VISIBLE);
    }

    public void onResume() {
        if (adView != null) adView.resume();
    }

    public void onPause() {
        if (adView != null) adView.pause();
    }

    public void onDestroy() {
        if (adView != null) adView.destroy();
    }

    public void onStart() {
        if (adView != null) adView.start();
    }

    public void onStop() {
        if (adView != null) adView.stop();
    }

    public void onChangeSubreddit(String newSubreddit) {
        Diagnostics.i(TAG, "onChangeSubreddit w/subreddit = " + newSubreddit);
        // Stores the subreddit under subredditname so later targeting callbacks copy it into the
        // request.
        this.config.targetParams.put("subredditname", newSubreddit);
        this.onSetTargetParams(this.adView, new SimpleArrayMap<String, String>());
    }
}
