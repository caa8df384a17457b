/*
 * Config for the signals component with two opt-in flags, location and cell, both off by default.
 * Unlike RootConfig, it reuses the single converter kept in its companion for every toJson call
 * and for callers of getConverter.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ComponentType
import ai.bellalin.core.JsonConverter
import org.json.JSONObject

@KeepFieldsAndConstructors
class SignalsConfig : Config(ComponentType.TYPE_SIGNALS) {
    companion object {
        private val converter = JsonConverter<SignalsConfig>()

        fun getConverter(): JsonConverter<SignalsConfig> {
            return converter
        }
    }

    var location: Boolean = false
    var cell: Boolean = false

    override fun getType(): String {
        return ComponentType.TYPE_SIGNALS.value
    }

    override fun toJson(): JSONObject {
        return converter.toJson(this)
    }
}
