/*
 * Adds header-bidding targeting to a Google Ad Manager request. setKeywords first resets five mes_
 * keys on the caller's builder through overrideBellalinKeywords. It then copies every key of the
 * bid JSON onto the same builder, with the value turned into a string.
 */
package ai.bellalin.wrap.gam

import ai.bellalin.common.utils.Logger
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.json.JSONException
import org.json.JSONObject

class KeywordUtils private constructor() {
    companion object {
        private const val TAG = "KeywordUtils"
        const val MES_INFO: String = "mes_info"
        const val MES_TYPE: String = "mes_type"
        const val BID: String = "mes_bid"
        const val REQUEST_ID: String = "mes_request_id"
        const val HB_BIN: String = "mes_hbbin"

        /**
         * Bellalin keys are blanked before the bid entries are added, so the bid values come after
         * the blanks. With null bidInfo only the blanks are set.
         */
        fun setKeywords(bidInfo: JSONObject?, pubObj: AdManagerAdRequest.Builder) {
            overrideBellalinKeywords(pubObj)

            bidInfo?.let{
                val keys: Iterator<String>? = bidInfo.keys()

                if (keys != null) {
                    while (keys.hasNext()) {
                        val currentKey: String = keys.next()

                        try {
                            // JSONObject.get throws JSONException when the key has no mapping.
                            // Such a key is logged and skipped, and the loop continues with the
                            // remaining keys.
                            pubObj.addCustomTargeting(currentKey, bidInfo[currentKey].toString())
                        } catch (e: JSONException) {
                            Logger.iLog(TAG,"Null values sent by the server")
                        }
                    }
                }
            }
        }

        /**
         * Gives each of the five mes_ keys an empty value on the builder. It is public, so a
         * request can have the keys reset without adding any bid data.
         */
        fun overrideBellalinKeywords(builder: AdManagerAdRequest.Builder) {
            builder.addCustomTargeting(MES_INFO,"")
            builder.addCustomTargeting(MES_TYPE,"")
            builder.addCustomTargeting(REQUEST_ID,"")
            builder.addCustomTargeting(HB_BIN,"")
            builder.addCustomTargeting(BID,"")
        }
    }
}
