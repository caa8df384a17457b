package ai.bellalin.wrap

import ai.bellalin.common.configs.Config
import ai.bellalin.core.ConfigStore
import ai.bellalin.core.ConfigType
import android.content.Context
import org.json.JSONObject

/**
 * Stores the wrap configs; a stored config is read back the way WrapConfigProvider parses it.
 */
internal class WrapConfigStore(context: Context, name: String) : ConfigStore(context, name) {
    override fun parseConfig(configType: ConfigType, configJson: JSONObject): Config? =
        WrapConfigProvider.parseConfig(configType, configJson)
}
