/*
 * Tells the shared config manager which three config kinds this SDK needs: root, wrap and signals.
 * For each kind it also says how to parse it from JSON, what to use as a fallback when none is
 * available, how to match a stored name back to its type, and where to cache it. Each when block
 * below handles exactly those three types. Any type added to getRequiredConfigTypes needs a branch
 * in every block.
 */
package ai.bellalin.wrap

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.configs.WrapConfig
import ai.bellalin.core.BaseConfigManager
import ai.bellalin.core.ConfigStore
import ai.bellalin.core.ConfigType
import ai.bellalin.core.ConfigType.TYPE_ROOT
import ai.bellalin.core.ConfigType.TYPE_SIGNALS
import ai.bellalin.core.ConfigType.TYPE_WRAP_CONFIG
import android.content.Context
import org.json.JSONObject

object WrapConfigProvider : BaseConfigManager() {
    /**
     * getSdkVersion reports the build version, while getSdkName reports the plain version string.
     */
    override fun getSdkVersion(): String =
        WebChromeClientWrapper.sdkInfo.buildVersion()

    override fun getSdkName(): String =
        WebChromeClientWrapper.sdkInfo.version()

    override fun getRequiredConfigTypes(): Array<ConfigType> = arrayOf(
        TYPE_ROOT,
        TYPE_WRAP_CONFIG,
        TYPE_SIGNALS,
    )

    override fun createCacheStore(context: Context, name: String): ConfigStore = WrapConfigStore(context, name)

    /**
     * An unknown type yields null here, whereas getDefaultConfig and typeFromName throw
     * IllegalArgumentException for one.
     */
    public override fun parseConfig(type: ConfigType, json: JSONObject): Config? {
        return when (type) {
            TYPE_ROOT -> RootConfig.createConverter().parse(json, RootConfig::class.java)
            TYPE_WRAP_CONFIG -> WrapConfig.createConverter().parse(json, WrapConfig::class.java)
            TYPE_SIGNALS -> SignalsConfig.getConverter().parse(json, SignalsConfig::class.java)
            else -> null
        }
    }

    override fun getDefaultConfig(type: ConfigType): Config {
        return when (type) {
            TYPE_ROOT -> RootConfig("https://wc.config.example/configs")
            TYPE_WRAP_CONFIG -> WrapConfig()
            TYPE_SIGNALS -> SignalsConfig()
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Names must match a type's value exactly; any other string throws.
     */
    override fun typeFromName(name: String): ConfigType {
        return when (name) {
            TYPE_ROOT.value -> TYPE_ROOT
            TYPE_WRAP_CONFIG.value -> TYPE_WRAP_CONFIG
            TYPE_SIGNALS.value -> TYPE_SIGNALS
            else -> throw IllegalArgumentException("Invalid Config Type")
        }
    }
}
