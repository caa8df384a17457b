package com.mibefen.sdk.engine.mediators.unity.interstitial;

/** A Unity interstitial placement handed to MibeFen. */
public class UnityInterstitialAd {
    private final String placementId;

    public UnityInterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public String getSurfacingId() {
        return placementId;
    }
}
