/*
 * Models the ads configuration that Gson builds from JSON: a global switch, sections for in-feed,
 * interstitial, Amazon and bellalin ads, and a map of backup placements keyed by ad type. Absent
 * optional values surface as null or false, and getBackupPlacementId is the lookup that supplies
 * backup ids by ad type.
 */
package com.inmobi.blend.ads.model

import com.google.gson.annotations.SerializedName

data class AdsConfigModel(
    @SerializedName("geoedge_enabled")
    private val _geoedge_enabled: Boolean? = null,
    val ads_enabled: Boolean = false,
    val positionIds: List<Int>,
    val infeed_ads: LinkedHashMap<String, InFeedAdsModel>,
    val interstitial_ads: InterstitialAdsBean? = null,
    val amazon_ads: AmazonAdsConfigBean? = null,
    val bellalin: BellalinAdsConfigBean) {
    /**
     * A missing or null geoedge_enabled reads as false.
     */
    val geoedgeEnabled: Boolean
        get() = _geoedge_enabled ?: false

    @SerializedName("backup_ads")
    private var backupAds: LinkedHashMap<String, String>? = null

    /**
     * Returns null both when the backup_ads section is absent and when it has no entry for the
     * given type.
     */
    fun getBackupPlacementId(adType: String): String? {
        return backupAds?.get(adType)
    }

    class AmazonAdsConfigBean() {
        /**
         * Sets only the enabled flag, refresh rate, banner limit and placements; the mrec, video
         * and interstitial limits stay 0.
         */
        constructor(
            ads_enabled: Boolean, a9_refresh_rate: Int, banner_ad_limit: Int, placementsMap: Map<String, InFeedAdsModel>
        ) : this() {
            this.ads_enabled = ads_enabled
            this.a9_refresh_rate = a9_refresh_rate
            this.banner_ad_limit = banner_ad_limit
            placements = placementsMap
        }

        var ads_enabled = false
        var a9_refresh_rate = 0
        var banner_ad_limit = 0
        var mrec_ad_limit = 0
        var video_ad_limit = 0
        var int_ad_limit = 0
        var placements: Map<String, InFeedAdsModel>? = null
    }

    data class BellalinAdsConfigBean (
        val app_id : String,
        val ads_enabled : Boolean,
        val refresh_rate : Int = 0,
        val gdpr_consent_available : Boolean,
        val gdpr_consent_applies : String,
        val gdpr_consent_iab : String,
        val placements: Map<String, InFeedAdsModel>,
        val banner_ad_limit :  Int = 0,
        val mrec_ad_limit :  Int = 0,
        val int_ad_limit :  Int = 0,
        val video_ad_limit :  Int = 0
    )

    class InterstitialAdsBean {
        var placement_id: String? = null
        var ads_per_session = 0
        var intervalBetweenAds: Long = 0
            private set
        var refresh_interval: Long = 0
        var screen_count = 0
    }
}
