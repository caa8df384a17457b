package ai.bellalin.ads

/**
 * Adds no members; only binds BidFetcher's type arguments to BellalinAdBase and
 * BellalinFullScreenAdLoadListener.
 */
class RewardedBidFetcher(adUnitId: String) : BidFetcher(adUnitId)
