package com.inmobi.blend.ads.bellalin

import com.google.android.gms.ads.AdRequest
import com.inmobi.blend.ads.model.AdsConfigModel

interface BellalinManager {

    /**
     * Builds the available placements.
     */
    fun buildAvailablePlacements()

    /**
     * Initializes Bellalin.
     */
    fun initBellalin()


    fun destroy()

    /**
     * Creates an instance of [AdsConfigModel.BellalinAdsConfigBean].
     *
     * @return An instance of [AdsConfigModel.BellalinAdsConfigBean].
     */
    fun createAdConfig(): AdsConfigModel.BellalinAdsConfigBean?

    /**
     * Creates a new instance of [BellalinCache] for storing and managing ad bids.
     */
    fun createBellalinCache()

    /**
     * Returns an ad request builder for the given slotId.
     *
     * @param slotId The unique placement id of the ad to be requested.
     * @return The ad request builder for the given placement.
     */
    fun getBid(slotId: String): AdRequest.Builder?

    /**
     * Takes a slot id and returns Unit, the same shape as the makeRequest callback that
     * BellalinCacheImpl invokes to refill a slot.
     */
    fun makeBellalinBidRequest(slotId:String)
}
