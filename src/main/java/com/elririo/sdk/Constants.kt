/*
 * Holds the SDK's shared configuration: default per-event logging flags and targeting keys, server
 * domains and paths, short JSON field names, SharedPreferences file and key names, and numeric
 * event IDs. Other files read these values instead of literals. For example, shouldLog compares
 * flags with TRUE, updateEventLogs maps event names through eventIDs, and CacheManager opens its
 * two stores by the cache file names.
 */
package com.elririo.sdk

import org.json.JSONObject

public object Constants {
    val defaultCustomTargetingKey  = mapOf(
            "tcpt" to "TCPT_NL"
    )
    /**
     * shouldLog uses these flags while starting afresh. Only onAdClicked equals TRUE (1), so a
     * fresh start logs clicks and nothing else.
     */
    val defaultEventsConfig  = mapOf(
            "onAdClosed" to 0,
            "onAdFailedToLoad" to 0,
            "onAdImpression" to 0,
            "onAdLeftApplication" to 0,
            "onAdLoaded" to 0,
            "onAdOpened" to 0,
            "onAdClicked" to 1,
            "onFirstQuartile" to 0,
            "onMidPoint" to 0,
            "onThirdQuartile" to 0,
            "onStarted" to 0,
            "onSkipped" to 0,
    )

    val FETCH_SEGMENTS_DOMAIN        = "https://serve.elririo.com/"
    val LOGS_DOMAIN                  = "https://b-s.elririo.com/"

    val FETCH_SEGMENTS_PATH          = "webview/segment"
    val FETCH_METADATA_PATH          = "webview/metadata"
    val LOGS_PATH                    = "applogs"

    val EVENT_TYPE                   = "e_c"
    val NETWORK_ID                   = "n_id"
    val AD_UNITS                     = "a_id"
    val DEVICE_ID                    = "d_id"
    val FIXED_PARAMS                 = "f_p"
    val CUSTOM_PARAMS                = "c_p"
    val defaultCustomParams          : JSONObject = JSONObject()

    val NEXT_FETCH_REQUEST           = "next_fetch_request"
    val EVENTS                       = "events"
    val TARGETING                    = "targeting"
    val CONFIG                       = "config"
    val ADUNIT                       = "adunitid"

    /**
     * CacheManager passes these two names to getSharedPreferences for its data store and its
     * metadata store.
     */
    val CACHE_FILE_NAME              = "elririo"
    val CACHE_FILE_NAME_METADATA     = "elririo_config"
    val ADUNITS_CONFIG_CACHE_KEY_NAME    = "adunitsData"
    val ELRIRIO_METADATA_CACHE_KEY_NAME  = "elririoMetaData"

    enum class requests {
        FETCH_SEGMENTS,
        LOG_EVENT,
        LOG_ERROR
    }

    /**
     * updateEventLogs records these IDs. Their order matches the declaration order of GAMEVENTS,
     * so onAdClicked is 0 and onSkipped is 11.
     */
    val eventIDs = mapOf<String, Int>(
            "onAdClicked" to 0,
            "onAdClosed" to 1,
            "onAdFailedToLoad" to 2,
            "onAdImpression" to 3,
            "onAdLeftApplication" to 4,
            "onAdLoaded" to 5,
            "onAdOpened" to 6,
            "onFirstQuartile" to 7,
            "onMidPoint" to 8,
            "onThirdQuartile" to 9,
            "onStarted" to 10,
            "onSkipped" to 11,
    )
    /**
     * A flag must equal this value for shouldLog to return true.
     */
    val TRUE = 1
    val START_AFRESH_STRING          = "startingAfresh"
}
