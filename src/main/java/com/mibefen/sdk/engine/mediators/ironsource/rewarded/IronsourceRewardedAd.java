package com.mibefen.sdk.engine.mediators.ironsource.rewarded;

/** A IronSource rewarded placement handed to MibeFen. */
public class IronsourceRewardedAd {
    private final String placementId;

    public IronsourceRewardedAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
