/*
 * Reads typed values from the JSON object that BlacklistProvider.getBlacklist returns, calling it
 * on every access through rootJson. Each getter is synchronized on the reader. For a missing key,
 * each returns a fallback instead of null: an empty object or array, the caller's default, 0.0, or
 * an empty string.
 */
package p.haeg.ads

import org.json.JSONArray
import org.json.JSONObject

class JsonConfigReader(
    val baseJsonConfig: BlacklistProvider,
) {
    val rootJson: JSONObject
        @Synchronized
        get() = baseJsonConfig.getBlacklist()

    @Synchronized
    fun getJsonObject(key: String?): JSONObject {
        return rootJson.optJSONObject(key) ?: JSONObject()
    }

    @Synchronized
    fun getString(key: String?): String? {
        return rootJson.optString(key, "")
    }

    @Synchronized
    fun getInt(key: String?, default: Int): Int {
        return rootJson.optInt(key, default)
    }

    @Synchronized
    fun getJsonArray(key: String?): JSONArray {
        return rootJson.optJSONArray(key) ?: JSONArray()
    }

    @Synchronized
    fun getLong(key: String?, default: Long): Long {
        return rootJson.optLong(key, default)
    }

    @Synchronized
    fun getDouble(key: String?): Double {
        return rootJson.optDouble(key, 0.0)
    }

    @Synchronized
    fun getStringWithFallback(key: String?, fallback: String): String? {
        return rootJson.optString(key, fallback)
    }
}
