/*
 * Turns an AppLovin MaxAd into a flat JSONObject of its native creative fields and ad metadata, or
 * hands back a ready JSON payload taken from an AdPayload.
 */
package p.haeg.ads

import com.applovin.mediation.MaxAd
import org.json.JSONObject

class MaxNativeAdJsonConverter : AdJsonBuilder {
    override fun buildJson(nativeAd: Any): JSONObject {
        // Input that is not a MaxAd yields an empty object.
        val jAd = JSONObject()
        (nativeAd as? MaxAd)?.let { maxAd ->
            maxAd.nativeAd?.let { nativeAd ->
                jAd.apply {
                    put("icon", nativeAd.icon?.uri)
                    put("advertiser", nativeAd.advertiser)
                    put("body", nativeAd.body)
                    put("callToActionText", nativeAd.callToAction)
                    put("mediaContentAspectRatio", nativeAd.mediaContentAspectRatio)
                    put("title", nativeAd.title)
                }
            }
            jAd.apply {
                put("dspName", maxAd.dspName)
                put("dspId", maxAd.dspId)
                put("networkName", maxAd.networkName)
                put("networkPlacement", maxAd.networkPlacement)
                put("placement", maxAd.placement)
                put("revenue", maxAd.revenue)
                put("revenuePrecision", maxAd.revenuePrecision)
                put("adReviewCreativeId", maxAd.adReviewCreativeId)
                // Size is written as width x height, so a 320 by 50 ad becomes "320x50".
                put("size", "${maxAd.size.width}x${maxAd.size.height}")
            }
        }
        return jAd
    }

    override fun buildJsonWithConfig(nativeAd: Any, extractor: AdPayload<*>?): JSONObject? {
        // With no extractor, or with a payload that is not a JSONObject, the result is null.
        return if (extractor != null && extractor.payload is JSONObject) {
            extractor.payload as JSONObject
        } else {
            null
        }
    }
}
