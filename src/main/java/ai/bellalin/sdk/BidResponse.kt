/*
 * Pairs bid JSON with an error message; either may be null.
 */
package ai.bellalin.sdk

import org.json.JSONObject

class BidResponse(val bidInfo: JSONObject?, val errorMessage: String?)
