/*
 * Template for fetching one ad. Subclasses supply the URL, the JSON parser and the validity check.
 * fetchAd posts the request with a gzip Accept-Encoding header through AdRequestExecutor, parses
 * the body as JSON and returns the ad, or else throws AdRequestException carrying a status.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import android.util.Log
import org.json.JSONObject

abstract class AdFetcher {
    companion object {
        private val TAG = "a"
    }

    abstract fun getUrl(): String
    abstract fun isValid(adResponse: AdResponse): Boolean
    abstract fun parseResponse(jsonResponse: JSONObject): AdResponse?
    @Throws(AdRequestException::class)
    open suspend fun fetchAd(adRequest: AdRequest, adNetworkTimeOut: Int): AdResponse {
        val headers = mutableMapOf<String, String>()
        headers["Accept-Encoding"] = "gzip"
        val result =
            AdRequestExecutor(AdPostRequest(adRequest, getUrl(), adNetworkTimeOut, headers)).execute()
        // Only a result without a network error is parsed; otherwise the else branch throws with
        // the result's status.
        if (result.responseError == null) {
            try {
                val adResponse = parseResponse(JSONObject(result.response.bodyText))
                if (adResponse != null && isValid(adResponse)) {
                    LogConfig.logThrowable(TAG, "Ad Parsed Successfully")
                    return adResponse
                } else {
                    LogConfig.logThrowable(TAG, "Error in Ad parsing")
                    // A null or invalid parse reuses result.requestStatus, not a parsing-specific
                    // status.
                    throw AdRequestException(result.requestStatus)
                }
            } catch (ex: AdRequestException) {
                throw ex
            } catch (ex: Exception) {
                // Malformed JSON or any other parser exception becomes InternalError; logThrowable
                // does nothing, so nothing is printed.
                LogConfig.logThrowable(TAG, "Exception occured while parsing Ad", ex)
                throw AdRequestException(BellalinAdRequestStatus.InternalError)
            }
        } else {
            val responseError = result.responseError!!
            Log.d(TAG, "Error in network " + responseError.label)
            throw AdRequestException(result.requestStatus)
        }
    }
}
