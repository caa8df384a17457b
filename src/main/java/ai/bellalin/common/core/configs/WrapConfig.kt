/*
 * Config for wrapped ad units: a bid endpoint with a timeout, plus a refresh interval in
 * milliseconds for each unit. Callers look up a unit by exact id to get its refresh interval or
 * whether refresh is on, and fall back to defaults when no unit matches. The converter registers
 * adUnits as a list of AdUnit so the JSON layer builds typed entries.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ComponentType
import ai.bellalin.core.FieldKey
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListProperty
import org.json.JSONObject

@KeepFieldsAndConstructors
class WrapConfig : Config(ComponentType.TYPE_WRAP_CONFIG) {

    var getBid: GetBid? = GetBid()
    var adUnits: List<AdUnit?>? = null

    override fun getType(): String {
        return ComponentType.TYPE_WRAP_CONFIG.value
    }


    /**
     * Matches ids case-sensitively; with no match, a null id or no list it returns 30000, the same
     * as AdUnit's default.
     */
    fun getRefreshInterval(adUnitId: String?): Int {
        if (adUnitId != null && adUnits != null) {
            for (adUnit in adUnits!!) {
                if (adUnit!!.adUnitId.equals(adUnitId, ignoreCase = false)) {
                    return adUnit.refresh!!
                }
            }
        }
        return 30000
    }

    /**
     * A refresh of 0 turns refresh off for that unit while unknown ids stay enabled, e.g. refresh
     * 0 gives false and 15000 gives true.
     */
    fun isRefreshEnabled(adUnitId: String?): Boolean {
        var refreshEnabled = true
        if (adUnitId != null && adUnits != null && adUnits != null) {
            for (adUnit in adUnits!!) {
                if (adUnit!!.adUnitId.equals(adUnitId, ignoreCase = false)) {
                    refreshEnabled = adUnit.refresh!! > 0
                    break
                }
            }
        }
        return refreshEnabled
    }


    override val isValid: Boolean
        get() {
            if (!super.isValid) {
                return false
            }
            if (getBid == null || !getBid!!.isValid) {
                return false
            }
            // A missing adUnits list makes the config invalid, while an empty list passes.
            if (adUnits != null) {
                for (adUnit in adUnits!!) {
                    if (!adUnit!!.isValid) {
                        return false
                    }
                }
                return true
            }
            return false
        }

    override fun toJson(): JSONObject {
        return createConverter().toJson(this)
    }

    @KeepFieldsAndConstructors
    class GetBid {
        var url: String? = "https://bidder.example/bid"
        var timeout: Int? = 15 * 1000

        val isValid: Boolean
            get() = !url.isNullOrEmpty() && timeout != null && timeout!! >= 0
    }

    @KeepFieldsAndConstructors
    class AdUnit {
        var adUnitId: String? = null
        var refresh: Int? = 30 * 1000

        val isValid: Boolean
            get() = adUnitId != null && refresh != null && refresh!! >= 0
    }

    companion object {
        var disableRefresh: Boolean = false

        /**
         * Builds a new converter on each call, registering adUnits with an ArrayListSupplier and
         * AdUnit as the element class.
         */
        fun createConverter(): JsonConverter<WrapConfig> {
            return JsonConverter<WrapConfig>()
                .registerField(
                    FieldKey("adUnits", WrapConfig::class.java),
                    ListProperty(ArrayListSupplier(), AdUnit::class.java)
                )
        }
    }
}
