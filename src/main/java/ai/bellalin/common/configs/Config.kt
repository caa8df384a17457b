/*
 * Base for component configs: each subclass fixes its ComponentType, reports its type string and
 * serializes itself to JSON, and equality compares component type values so two configs of one
 * type are equal.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ComponentType
import org.json.JSONObject

@KeepFieldsAndConstructors
abstract class Config(@IgnoreField var mType: ComponentType) {
    /**
     * Defaults to one day in milliseconds: 1000*60*60*24 = 86,400,000.
     */
    var expiry:Long = 1000*60*60*24

    abstract fun getType(): String
    override fun equals(other: Any?): Boolean {
        if (other !is Config) {
            return false
        }

        return mType.value == other.mType.value
    }

    override fun hashCode(): Int {
        return getType().hashCode()
    }

    abstract fun toJson(): JSONObject

    open val isValid: Boolean = true
}
