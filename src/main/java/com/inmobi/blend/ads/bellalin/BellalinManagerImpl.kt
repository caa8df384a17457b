/*
 * Initializes the Bellalin SDK with privacy consent taken from the shared ad preferences and, if
 * that succeeds, builds a cache of bids for each slot. Control runs from initBellalin to the SDK
 * completion callback and then to createBellalinCache. That step fills slotIDs and slotDataMap
 * through buildAvailablePlacements and gives makeBellalinBidRequest to the cache as the lambda it
 * calls with a slot id. Each bid request fetches an Ad Manager request builder on the main thread
 * and stores it in the cache, and getBid later reads one back by placement key. Every entry point
 * returns early when adConfig is null, and after destroy, makeBellalinBidRequest returns without
 * fetching.
 */
package com.inmobi.blend.ads.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.sdk.BellalinAdFetchListener
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.BellalinWrap
import ai.bellalin.wrap.BellalinGAMBanner
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.inmobi.blend.ads.AdConfigFiles
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig
import com.inmobi.blend.ads.model.AdsConfigModel
import com.inmobi.blend.ads.utils.BlendAdUtils
import com.inmobi.blend.ads.utils.Diagnostics
import com.inmobi.blend.ads.utils.EventLog
import com.inmobi.blend.ads.utils.GsonUtils
import javax.inject.Singleton
import org.json.JSONObject

private const val TAG = "BlendBellalin"

@Singleton
internal class BellalinManagerImpl(
    private val context: Context,
    private val configInitializer: InitFirebaseRemoteConfig,
    private val prefUtils: BlendAdUtils,
    internal val eventLog: EventLog
) : BellalinManager {

    /**
     * Set to true only by a successful SDK init callback and never reset, not even by destroy.
     */
    var isInitialized = false

    private var initListener: BellalinSdkInitializationListener? = null

    /**
     * Stays null until init succeeds and again after destroy, and bid requests check it before
     * fetching.
     */
    internal var bellalinCache: BellalinCacheImpl<AdManagerAdRequest.Builder>? = null

    /**
     * Holds each distinct placement_id once, and buildAvailablePlacements rebuilds it.
     */
    private val slotIDs = HashSet<String>()

    /**
     * Maps a placement_id to its cache limit, kept in the order placements were visited.
     */
    private val slotDataMap: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Kotlin's lazy parses the remote config once, on first access, so later config changes are
     * not seen by this instance.
     */
    private val adConfig by lazy { createAdConfig() }

    override fun initBellalin() {
        // With no bellalin config nothing is initialized, and every other entry point also returns
        // early.
        val adConfig = adConfig ?: return
        if (prefUtils.isAdsEnable(context)
            && adConfig.ads_enabled
        ) {
            // The consent values follow the CCPA flag: when it is true they are "0" and "v2",
            // otherwise "1" and "v1".
            val consent = JSONObject()
            consent.put(BellalinWrap.MES_GDPR_CONSENT_AVAILABLE, prefUtils.isCCPAFlagOPTOUT)
            consent.put(
                BellalinWrap.MES_GDPR_CONSENT_GDPR_APPLIES,
                if (prefUtils.isCCPAFlagOPTOUT) "0" else "1"
            )
            consent.put(
                BellalinWrap.MES_GDPR_CONSENT_IAB,
                if (prefUtils.isCCPAFlagOPTOUT) "v2" else "v1"
            )

            val configuration =
                BellalinSdkConfiguration.Builder(context, adConfig.app_id)
                    .setConsent(consent)
                    .build()

            // The SDK holds its listener weakly, so this one is kept here until init completes.
            initListener = object : BellalinSdkInitializationListener {
                override fun onComplete(error: Error?) {
                    if (error != null) {
                        Diagnostics.d(TAG, "initBellalin error=${error.message}")
                    } else {
                        Diagnostics.d(TAG, "initBellalin.success")
                        // The flag is set before the cache is built, so it is already true while
                        // createBellalinCache runs.
                        isInitialized = true
                        createBellalinCache()
                    }
                }
            }
            BellalinWrap.initialize(configuration, initListener)

            // These extras are assigned after initialize is called, not inside its completion
            // callback.
            val consentSettings = JSONObject()
            consentSettings.put("rdp", prefUtils.isCCPAFlagOPTOUT)
            // restricted data processing flag and IAB US privacy string
            if (prefUtils.isCCPAFlagOPTOUT) {
                // Each branch sets rdp and the privacy string together: opted out gives true with
                // "1YY", otherwise false with "1YN".
                consentSettings.put("rdp", true)
                consentSettings.put("iab_usprivacy_string", "1YY")
            } else {
                consentSettings.put("rdp", false)
                consentSettings.put("iab_usprivacy_string", "1YN")
            }
            BellalinWrap.extras = consentSettings
        }
    }

    override fun createAdConfig(): AdsConfigModel.BellalinAdsConfigBean? {
        val json = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String::class.java)
        // A missing model or a missing bellalin section yields null here, which turns every other
        // entry point into a no-op.
        val adsConfig = GsonUtils.getInstance().gson.fromJson(json, AdsConfigModel::class.java)
        return adsConfig?.bellalin
    }

    override fun createBellalinCache() {
        val adConfig = this.adConfig ?: return
        if (!adConfig.ads_enabled) return
        buildAvailablePlacements()
        Log.d(TAG, "scheduleBidRequest available slots=$slotIDs, slotDataMap=$slotDataMap")
        bellalinCache = BellalinCacheImpl(
            context,
            adConfig.refresh_rate,
            slotDataMap,
            slotIDs
        ) { slotId ->
            makeBellalinBidRequest(slotId)
        }
    }

    override fun makeBellalinBidRequest(slotId: String) {
        val adConfig = this.adConfig ?: return
        // create and cache an ad
        if (!prefUtils.isAdsEnable(context) || bellalinCache == null) {
            // if ads disabled, immediately stop all the task scheduled next
            destroy()
            return
        }

        // slotId here is a placement_id, not a key of placements, so the map is searched by value.
        val placement = adConfig.placements.values.find { it.placement_id == slotId }
        // "medium" gives 300x250, while any other type, including "small", "smart" or an unknown
        // placement, falls back to 320x50.
        val (adWidth, adHeight) = when (placement?.ads_type) {
            "medium" -> 300 to 250
            else -> 320 to 50
        }
        Log.d(
            TAG,
            "makeBellalinBidRequest createBellalinGAMBanner slotId=$slotId, adType=${placement?.ads_type}, adSize=$adWidth" + "x" + "$adHeight"
        )
        val bellalinGAMBanner = BellalinGAMBanner(slotId, AdSize(adWidth, adHeight))
        eventLog.trackEvent(
            "ad_bellalin_bid_requested",
            hashMapOf(
                "is_bellalin" to "1",
                "placement_name" to slotId
            )
        )
        val bellalinAdRequest = AdManagerAdRequest.Builder()
        // Posting to the main looper makes fetchBid run on the main thread, whatever thread called
        // this method.
        Handler(Looper.getMainLooper()).post {
            bellalinGAMBanner.fetchBid(
                bellalinAdRequest,
                object : BellalinAdFetchListener<AdManagerAdRequest.Builder> {
                    override fun onComplete(bidData: AdManagerAdRequest.Builder, error: Error?) {
                        // The banner is destroyed on both the error and success paths, before the
                        // result is handled.
                        bellalinGAMBanner.destroy()
                        if (error != null) {
                            Diagnostics.d(
                                TAG,
                                "bellalinAdRequest.failed err=${error.message}, slotId=$slotId"
                            )
                            error.printStackTrace()
                            return
                        }
                        eventLog.trackEvent(
                            "ad_bellalin_bid_received",
                            hashMapOf(
                                "is_bellalin" to "1",
                                "placement_name" to slotId
                            )
                        )

                        // override and add the updated value in the cache
                        bellalinCache?.set(slotId, bidData)
                        Diagnostics.d(
                            TAG, "fetchBid.success cacheSize=${
                                bellalinCache?.cacheSize(slotId)
                            }, slotId=$slotId")
                    }
                })
        }
    }

    override fun getBid(slotId: String): AdRequest.Builder? {
        val adConfig = this.adConfig ?: return null
        // Get a cached bid for the placement
        val bellalinPlacementModel = adConfig.placements[slotId] ?: return null
        val bellalinSlotId = bellalinPlacementModel.placement_id
        // The size is read before get, so the logged count is the one from before this lookup.
        val remaining = bellalinCache?.cacheSize(bellalinSlotId)
        val adSlotId = bellalinCache?.get(bellalinSlotId)
        if (adSlotId != null) {
            Diagnostics.d(
                TAG, "getBid.success, cacheSize=$remaining, slotId=$bellalinSlotId")
        }
        return adSlotId as AdRequest.Builder?
    }

    override fun buildAvailablePlacements() {
        val adConfig = this.adConfig ?: return
        slotIDs.clear()
        adConfig.placements.forEach { entry ->
            val item = entry.value
            // When two placement keys share one placement_id, the first one visited sets its cache
            // limit.
            if (slotIDs.contains(item.placement_id)) {
                return@forEach
            }
            slotIDs.add(item.placement_id)
            // "medium" and "smart" use mrec_ad_limit and "small" uses banner_ad_limit. Other types
            // stay in slotIDs but get no slotDataMap entry.
            val cacheSize = when (item.ads_type) {
                "medium" -> adConfig.mrec_ad_limit
                "small" -> adConfig.banner_ad_limit
                "smart" -> adConfig.mrec_ad_limit
                else -> null
            }
            cacheSize?.let { slotDataMap[item.placement_id] = it }
        }
    }

    /**
     * Calling this more than once has no further effect, because bellalinCache is already null.
     */
    override fun destroy() {
        bellalinCache?.shutdown()
        bellalinCache = null
    }
}
