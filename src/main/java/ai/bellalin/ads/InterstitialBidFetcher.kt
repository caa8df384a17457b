/*
 * Adds nothing to BidFetcher; interstitial bids use the base single-fetch behavior.
 */
package ai.bellalin.ads

internal class InterstitialBidFetcher(
    adUnitId: String,
) : BidFetcher(adUnitId)
