package com.mibefen.sdk.engine.mediators.ironsource.interstitial;

/** A IronSource interstitial placement handed to MibeFen. */
public class IronsourceInterstitialAd {
    private final String placementId;

    public IronsourceInterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
