package com.mibefen.sdk.engine.mediators.chartboost.interstitial;

/** A Chartboost interstitial location handed to MibeFen. */
public class ChartBoostInterstitialAd {
    private final String location;

    public ChartBoostInterstitialAd(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
