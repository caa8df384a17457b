/*
 * Reads details out of AppLovin MAX ads: the listener set on a MaxAdView, found by reflection, and
 * the adapter class name and credentials of the network that served an ad, picked from its
 * waterfall. It also chooses a placement key from those credentials and builds a zone id from a
 * JSON ad description. Failures are logged and turned into null or a fallback value.
 */
package p.haeg.ads

import android.os.Bundle
import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.applovin.impl.mediation.ads.MaxAdViewImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.ads.MaxAdView
import java.util.Locale
import org.json.JSONObject
import p.haeg.ads.AdLogger.ignoreFlagSevere
import p.haeg.ads.ReflectionUtils.getFieldValue

internal class AppLovinAdHelper {

    companion object {

        /**
         * Returns null for anything that is not a MaxAdView, when the implementation field holds
         * null, or when any reflection step throws.
         */
        fun getAdListener(adView: Any): Any? {
            try {
                if (adView is MaxAdView) {
                    // Finds the implementation field by its type name rather than by a field name.
                    val field =
                        ReflectionUtils.findFieldByTypeName(adView.javaClass, "MaxAdViewImpl")
                    val adViewImpl = getFieldValue(adView, field) as MaxAdViewImpl?
                    if (adViewImpl != null) {
                        val adListenerField =
                            ReflectionUtils.findDeclaredField(adViewImpl.javaClass, "adListener")
                        return getFieldValue(adViewImpl, adListenerField)
                    }
                }
            } catch (ex: Exception) {
                ignoreFlagSevere("Problem while getting MaxAdView's adListener: $ex", true)
            }
            return null
        }

        fun <T : MaxAd> getAdapterClassName(ad: T): String {
            // The first response that matches either the ad's network name or a loaded state wins,
            // so waterfall order decides. Example: if no name matches but the second response is
            // AD_LOADED, its adapter class name is used; with no match, the network name or the
            // AppLovin SDK name comes back.
            ad.waterfall.networkResponses
                .find {
                    it.mediatedNetwork.name == ad.networkName ||
                        it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED
                }
                ?.let { return it.mediatedNetwork.adapterClassName ?: AdSdk.APPLOVIN.getName() }
            return ad.networkName ?: AdSdk.APPLOVIN.getName()
        }

        fun <T : MaxAd> getCredentials(ad: T): Bundle? = try {
            ad.waterfall.networkResponses
                .find {
                    it.mediatedNetwork.name == ad.networkName ||
                        it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED
                }
                ?.credentials
        } catch (e: Exception) {
            ignoreFlagSevere("Problem in[excludeAndSetAdNetworkBundleData] => $e", true)
            null
        }

        fun extractPlacementKey(credentials: Bundle?, placementIDKey: String): String =
            try {
                // Takes the first credential key that contains "placement" in any case, such as
                // "PLACEMENT_ID". With no such key, null credentials or an exception, the given
                // default key is returned.
                credentials?.keySet()?.find { it.contains("placement", true) } ?: placementIDKey
            } catch (e: Exception) {
                ignoreFlagSevere("Problem in[extractCorrectPlacementIDKey] => $e", true)
                placementIDKey
            }

        fun getZoneId(ad: JSONObject): String {
            // getString throws JSONException when "zone_id" is absent, so only an empty value
            // reaches the fallback.
            val zoneId = ad.getString("zone_id")
            return if (TextUtils.isEmpty(zoneId)) {
                val size = ad.optString("ad_size", "").lowercase(Locale.getDefault())
                val type = ad.optString("ad_type", "").lowercase(Locale.getDefault())
                "${size}_${type}"
            } else {
                zoneId
            }
        }
    }
}
