package com.mibefen.sdk.engine.mediators.chartboost.rewarded;

import android.app.Activity;

/** A Chartboost rewarded-video location handed to MibeFen; it learns the activity the video shows in. */
public class ChartBoostRewardedAd {
    private final String location;
    private Activity activity;

    public ChartBoostRewardedAd(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
