/*
 * Holds a Vungle interstitial's placement reference id, fixed when the object is built, and
 * returns it unchanged through its getter.
 */
package com.mibefen.sdk.engine.mediators.vungle.interstitial;

/** A Vungle interstitial placement handed to MibeFen. */
public class VungleInterstitialAd {
    private final String placementReferenceId;

    public VungleInterstitialAd(String placementReferenceId) {
        this.placementReferenceId = placementReferenceId;
    }

    public String getPlacementReferenceId() {
        return placementReferenceId;
    }
}
