/*
 * Builds request Uris for three calls: fetching segments, logging an event, and fetching metadata.
 * Each method checks the type string against a Constants.requests value and returns Uri.EMPTY when
 * it does not match.
 */
package com.elririo.sdk

import android.net.Uri
import org.json.JSONObject

internal object URLBuilder {
    fun build(type: String,
              networkCode: String,
              adunits: List<String>,
              deviceId: String,
              deviceInfo: JSONObject
              ): Uri {
        return when (type) {
            Constants.requests.FETCH_SEGMENTS.toString() -> {
                val adunitStr = adunits.joinToString(",")
                // path replaces any path already in the domain string. appendQueryParameter
                // encodes each value, so the deviceInfo JSON travels in one encoded parameter, and
                // adunits ["a","b"] become "a,b".
                Uri.parse(Constants.FETCH_SEGMENTS_DOMAIN).buildUpon()
                        .path(Constants.FETCH_SEGMENTS_PATH)
                        .appendQueryParameter(Constants.NETWORK_ID, networkCode)
                        .appendQueryParameter(Constants.AD_UNITS, adunitStr)
                        .appendQueryParameter(Constants.DEVICE_ID, deviceId)
                        .appendQueryParameter(Constants.FIXED_PARAMS, deviceInfo.toString())
                        .build()
            }
            else -> Uri.EMPTY
        }
    }

    fun build(
        type: String,
        networkCode: String,
        adunit: String,
        deviceId: String,
        event: String
    ): Uri {
        return when (type) {
            Constants.requests.LOG_EVENT.toString() -> {
                // The single adunit is sent under the same AD_UNITS parameter name that the
                // segment fetch uses for its comma-joined list.
                Uri.parse(Constants.LOGS_DOMAIN).buildUpon()
                    .path(Constants.LOGS_PATH)
                    .appendQueryParameter(Constants.NETWORK_ID, networkCode)
                    .appendQueryParameter(Constants.AD_UNITS, adunit)
                    .appendQueryParameter(Constants.DEVICE_ID, deviceId)
                    .appendQueryParameter(Constants.EVENT_TYPE, event)
                    .build()
            }
            else -> Uri.EMPTY
        }
    }

    fun buildMeta(type: String, networkCode: String): Uri {
        return when (type) {
            Constants.requests.FETCH_SEGMENTS.toString() -> {
                // This call uses the segments domain with the metadata path and sends only the
                // network id.
                Uri.parse(Constants.FETCH_SEGMENTS_DOMAIN).buildUpon()
                    .path(Constants.FETCH_METADATA_PATH)
                    .appendQueryParameter(Constants.NETWORK_ID, networkCode)
                    .build()
            }
            else -> Uri.EMPTY
        }
    }
}
