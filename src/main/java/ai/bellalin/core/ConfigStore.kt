package ai.bellalin.core

import ai.bellalin.common.configs.Config

import android.content.Context
import android.os.SystemClock

import org.json.JSONObject

abstract class ConfigStore(
    mContext: Context,
    mSharedPrefName: String
) {
    val lastAttemptedSuffix = "_last_attempted_ts"
    val lastUpdatedSuffix = "_last_updated_ts"
    var store = KeyValueStore.getInstance(mContext, mSharedPrefName)

    fun loadConfigs(configList: Array<ConfigType>): HashSet<Config> {
        val configs = HashSet<Config>()
        for (configKey in configList) {
            val configString = store.getValue(configKey.value, "") as String
            // Missing or empty entries are skipped, as are types parseConfig rejects.
            if (configString.isNotEmpty()) {
                // JSONObject throws JSONException on a malformed string, and that is not caught
                // here.
                val config = parseConfig(configKey, JSONObject(configString))
                if (config != null) {
                    configs.add(config)
                }
            }
        }
        return configs
    }

    // For the given configType, returns the value associated with the updated key
    //  i.e lastUpdatedSuffix
    fun getLastUpdatedTime(configType: ConfigType): Long {
        return store.getValue(configType.value + lastUpdatedSuffix, 0L) as Long
    }

    // For the given configType, returns true if a config is stored
    //  Else returns false
    fun hasConfig(configType: ConfigType): Boolean {
        return store.contains(configType.value)
    }

    // For the given configType, returns the value associated with attempted key
    //  i.e lastAttemptedSuffix
    fun getLastAttemptedTime(configType: ConfigType): Long {
        return store.getValue(configType.value + lastAttemptedSuffix, 0L) as Long
    }

    // For the given configType, sets the value associated with attempted key
    //  i.e lastAttemptedSuffix
    fun setLastAttemptedTime(configType: ConfigType, time: Long) {
        store.put(configType.value + lastAttemptedSuffix, time)
    }

    internal fun putConfig(
        configType: ConfigType,
        config: String,
        lastUpdatedTs: Long? = null
    ) {
        store.put(configType.value, config)
        // A null timestamp keeps any previously stored updated time.
        lastUpdatedTs?.let { time ->
            store.put(configType.value + lastUpdatedSuffix, time)
        }
    }

    abstract fun parseConfig(configType: ConfigType, configJson: JSONObject): Config?

    fun isConfigExpired(configType: ConfigType, expiryTimeInMillis: Long): Boolean {
        // elapsedRealtime counts from boot, so the attempted time must come from the same clock.
        // With attempted 10_000 and expiry 5_000, the config expires once uptime passes 15_000. If
        // no attempt was stored (0), it expires once uptime exceeds the expiry.
        val currentTime = SystemClock.elapsedRealtime()
        val attemptedTime = getLastAttemptedTime(configType)
        // A stored time beyond the current uptime predates a reboot, so it counts as expired.
        return (attemptedTime > currentTime || attemptedTime + expiryTimeInMillis < currentTime)
    }

    internal fun clear() {
        store.clear()
    }
}
