package com.mibefen.sdk.engine.mediators.fyber.rewarded;

/** A Fyber rewarded placement handed to MibeFen. */
public class FyberRewardedAd {
    private final String placementId;

    public FyberRewardedAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
