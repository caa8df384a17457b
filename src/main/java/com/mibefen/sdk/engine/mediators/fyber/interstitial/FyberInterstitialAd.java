package com.mibefen.sdk.engine.mediators.fyber.interstitial;

/** A Fyber interstitial placement handed to MibeFen. */
public class FyberInterstitialAd {
    private final String placementId;

    public FyberInterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
