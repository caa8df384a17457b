package ai.bellalin.wrap

import ai.bellalin.ads.core.protocol.BellalinWrapAdResponse
import ai.bellalin.common.core.configs.WrapConfig
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.core.AdFetcher
import ai.bellalin.core.ConfigType
import ai.bellalin.core.JsonConverter
import org.json.JSONObject

/**
 * Fetches a header bid from the bidder named in the wrap config.
 */
class WrapAdFetcher : AdFetcher() {

    override fun getUrl(): String =
        (WrapConfigProvider.getConfig(ConfigType.TYPE_WRAP_CONFIG) as WrapConfig).getBid!!.url!!

    override fun isValid(adResponse: AdResponse): Boolean =
        (adResponse as? BellalinWrapAdResponse)?.isValid() == true

    override fun parseResponse(jsonResponse: JSONObject): AdResponse? =
        JsonConverter<BellalinWrapAdResponse>().parse(jsonResponse, BellalinWrapAdResponse::class.java)
}
