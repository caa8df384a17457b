package com.mibefen.sdk.engine.mediators.unity.rewarded;

/** A Unity rewarded placement handed to MibeFen. */
public class UnityRewardedAd {
    private final String placementId;

    public UnityRewardedAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
