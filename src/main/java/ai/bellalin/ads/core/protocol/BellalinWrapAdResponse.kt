/*
 * Holds a wrap ad response read by the JSON layer, and isValid reports whether all five mes_
 * fields arrived.
 */
package ai.bellalin.ads.core.protocol

import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
class BellalinWrapAdResponse : AdResponse() {

    companion object

    var mes_request_id: String? = null
    var mes_info: String? = null
    var mes_hbbin: String? = null
    var mes_bid: String? = null
    var mes_type: String? = null

    /**
     * True only when every field is non-null, so an empty string still counts as present.
     */
    fun isValid(): Boolean {
        return mes_request_id != null && mes_info != null
                && mes_hbbin != null && mes_bid != null && mes_type != null
    }
}
