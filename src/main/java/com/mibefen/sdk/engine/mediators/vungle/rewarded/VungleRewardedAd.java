/*
 * Holds a Vungle placement reference id, set once at construction and returned unchanged by its
 * only getter.
 */
package com.mibefen.sdk.engine.mediators.vungle.rewarded;

/** A Vungle rewarded placement handed to MibeFen. */
public class VungleRewardedAd {
    private final String placementReferenceId;

    public VungleRewardedAd(String placementReferenceId) {
        this.placementReferenceId = placementReferenceId;
    }

    public String getPlacementReferenceId() {
        return placementReferenceId;
    }
}
