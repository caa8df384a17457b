/*
 * Reads the interstitial.max_adview object from a config JSON and maps it with Gson onto
 * RefGenericConfigAdNetworksDetails. The init block parses only when the input and its
 * interstitial section both exist. A missing max_adview becomes an empty string, for which Gson
 * returns null, so the default details are kept.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.google.gson.GsonBuilder
import org.json.JSONObject

class FacebookInterstitialConfig(jsonObj: JSONObject?) {
    var adNetworkDetails: RefGenericConfigAdNetworksDetails = RefGenericConfigAdNetworksDetails()
        private set

    init {
        jsonObj?.let {
            val adConfig = jsonObj.optJSONObject("interstitial")
            adConfig?.let {
                parseMaxAdView(adConfig)
            }
        }
    }

    fun parseMaxAdView(adConfig: JSONObject) {
        val maxAdView = adConfig.optJSONObject("max_adview")

        val gson = GsonBuilder().create()
        adNetworkDetails = gson.fromJson(
            maxAdView?.toString() ?: "", RefGenericConfigAdNetworksDetails::class.java
        ) ?: adNetworkDetails
    }
}
