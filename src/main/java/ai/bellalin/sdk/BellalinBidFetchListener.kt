package ai.bellalin.sdk

import org.json.JSONObject

/**
 * An interface for receiving notifications from the SDK when bid fetching succeeds or fails.
 */
fun interface BellalinBidFetchListener {
    /**
     * Both arguments may be null; the GAM wrappers pass bidInfo to keyword setup whatever the
     * error.
     */
    fun onBidFetchCompleted(error: Error?,bidInfo: JSONObject?)
}
