/*
 * Generic contract: fetch a bid for a publisher object, reporting through a matching listener.
 */
package ai.bellalin.ads

import ai.bellalin.sdk.BellalinAdFetchListener

interface TPBidFetch<T> {
    fun fetchBid(pubObj: T, bidFetchListener: BellalinAdFetchListener<T>)
}
