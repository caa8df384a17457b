/*
 * Requests rewarded bids through the interstitial flow unchanged.
 */
package ai.bellalin.wrap

class BellalinGAMRewarded(adUnitId: String) : BellalinGAMInterstitial(adUnitId)
