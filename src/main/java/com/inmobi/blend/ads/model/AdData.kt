/*
 * Holds one ad placement's settings plus its loading and fallback state; once the fallback flag is
 * set, reads of placementId return the backup id.
 */
package com.inmobi.blend.ads.model

import com.inmobi.blend.ads.BlendAdManager

class AdData(placementId: String, @BlendAdManager.AdType adType: String, isMuteEnabled: Boolean, refreshInterval: Long,
             retryCount: Int, backupPlacementId: String?, retryInterval: Long) {

    /**
     * Shorthand for an interstitial with no refresh, no retries, no backup and a retry interval of
     * 5000.
     */
    constructor(placementId: String, isMuteEnabled: Boolean) : this(placementId, "interstitial", isMuteEnabled, 0,
        0, null, 5000)
    /**
     * Same as above for any ad type, but with a retry interval of 0.
     */
    constructor(placementId: String, isMuteEnabled: Boolean, adType: String) : this(placementId, adType,isMuteEnabled,0,
        0, null, 0)

    var fallBackAd = false
    @BlendAdManager.AdType
    val adType: String = adType
    var backupPlacementId: String?
    var retryCount = 0
    var refreshInterval: Long = 0
    var retryInterval: Long = 0
    // Resolves to the backup placement while the fallback is active
    var placementId: String
        get() = if (fallBackAd) backupPlacementId!! else field
    var isPaused = false
    val isMuteEnabled: Boolean = isMuteEnabled
    var isLoading = false
        private set


    fun setAdLoading(loading: Boolean) {
        isLoading = loading
    }

    /**
     * Switches to the backup placement, only if one is set
     */
    fun setTriggerFallback(fallback: Boolean = true) {
        // Passing false always clears the flag; passing true while the backup is null leaves it
        // false, so placementId keeps returning the primary id.
        fallBackAd = fallback && backupPlacementId != null
    }

    init {
        this.placementId = placementId
        this.backupPlacementId = backupPlacementId
        this.refreshInterval = refreshInterval
        this.retryCount = retryCount
        this.retryInterval = retryInterval
    }
}
