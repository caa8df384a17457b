/*
 * Extracts the first ad object from AppLovin SDK JSON that matches a placement and exposes it as
 * the payload. loadAd locates the AppLovinSdk instance, searches it using the configured network
 * details, and stores the ad JSON, ad id and event id when the zone matches. clear resets all
 * three so that the next loadAd runs again.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.applovin.sdk.AppLovinSdk
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject
import p.haeg.ads.ActivityFinder.findInstanceWithDepth
import p.haeg.ads.JsonFieldSearcher.findJsonObject

internal class NativeAdLoader(
   private val config: AdNetworkConfig?,
   private val mediationSdk: AdSdk,
   private val adFormat: AdFormat,
   private val placementId: String?
) : AdPayload<Any?> {

    private var adJson: JSONObject? = null
    var adId: String? = null
        private set
    var eventId: String? = null
        private set

    override fun getPayload(): JSONObject? = adJson

    fun clear() {
        adId = null
        adJson = null
        eventId = null
    }

    fun loadAd(adView: WeakReference<Any?>) {
        // While an ad JSON is held, later calls do nothing until clear is called.
        if (adJson != null) return
        if (!AppUtils.isClassPresent("com.applovin.sdk.AppLovinSdk")) return

        var sdk = adView.get()
        // If the referenced object is not the SDK itself, its object graph is searched to depth 9.
        // If nothing is found there, the original object is searched instead.
        if (adView.get() !is AppLovinSdk) {
            val found = findInstanceWithDepth(AppLovinSdk::class.java, adView.get(), 9)
            if (found != null) {
                sdk = found
            }
        }

        val foundJson = config?.let {
            findJsonObject(
                sdk,
                it.networkDetails.me,
                it.networkDetails.keys,
                it.networkDetails.getActualMd(mediationSdk, adFormat),
            )
        }
        try {
            // The zone id must match placementId ignoring case, so a null placementId never
            // matches. A missing "ads" array throws before eventId is set, and that exception is
            // caught below.
            if (foundJson != null && AppLovinAdHelper.getZoneId(foundJson)
                    .equals(placementId, ignoreCase = true)
            ) {
                val adsArray = foundJson.getJSONArray("ads")
                eventId = foundJson.optString("event_id")
                // An empty ads array sets eventId but leaves adJson null, so a later loadAd will
                // retry.
                if (adsArray.length() > 0) {
                    val adObject = adsArray.getJSONObject(0)
                    adId = adObject.optString("ad_id")
                    adJson = adObject
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    fun release() {
    }
}
