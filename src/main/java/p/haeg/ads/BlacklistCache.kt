/*
 * Caches a JSON blacklist kept in bl_ge.txt, which a remote config loader fills through
 * BaseConfigService hooks. loadFromCache parses the file into rootJson and splits out its
 * clkDomains and domains objects. getBlacklist and hasContent then read those objects. The base
 * class gets the timestamp key bl_last_update and the flag ge_bl_exist. A failed load clears
 * ge_bl_exist and client_active in SdkStorage.
 */
package p.haeg.ads

import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class BlacklistCache : BaseConfigService(
    ConfigParams(
        "bl_ge.txt",
        RemoteConfigLoader(SdkConfig.apiKey, null, Any::class.java, null),
        "bl_last_update",
        "ge_bl_exist"
    )
), BlacklistProvider {

    override fun reset() {
        // no-op
    }

    private var rootJson: JSONObject = JSONObject()
    var domains: JSONObject = JSONObject()
        private set
    var clkDomains: JSONObject = JSONObject()
        private set

    val loaded = AtomicBoolean(true)

    // Returns the nested object under jsonKey, or an empty object if it is missing or malformed
    @Synchronized
    fun getJsonObject(jsonObj: JSONObject, jsonKey: String): JSONObject {
        try {
            if (jsonObj.has(jsonKey)) return jsonObj.getJSONObject(jsonKey)
        } catch (se: JSONException) {
            CrashReporter.INSTANCE.reportCrash(se, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null)
            AdLogger.ignoreException(se)
        }
        return JSONObject()
    }

    override fun getBlacklist(): JSONObject {
        return rootJson
    }

    @Synchronized
    override fun onConfigLoaded() {
        loaded.set(false)
    }

    override fun onConfigLoadFailed() {
        SdkStorage.get().putBoolean("ge_bl_exist", false)
        SdkStorage.get().putBoolean("client_active", false)
    }

    override fun isCacheExpired(): Boolean {
        val updateTime = SdkStorage.get().getLong("bl_last_update", 0L)
        return (System.currentTimeMillis() - updateTime) < 3600000L
    }

    override fun loadFromCache() {
        val blacklist: String = SdkStorage.get().readFile("bl_ge.txt")
        // An empty file keeps the previous objects, so all three stay empty JSONObjects until a
        // non-empty read.
        if (blacklist.isEmpty()) return

        rootJson = JSONObject(blacklist)
        clkDomains = getJsonObject(rootJson, "clkDomains")
        domains = getJsonObject(rootJson, "domains")
    }

    override fun isReady(): Boolean {
        return true
    }

    override fun getTimeout(): Long {
        return 3600000L
    }

    override fun parseRawData(rawData: String): String {
        return rawData
    }

    override fun hasContent(): Boolean {
        // True when domains has entries, or when rootJson and clkDomains are both non-empty. For
        // example, a root holding only clkDomains still counts.
        return !(rootJson.length() <= 0 || clkDomains.length() <= 0) || domains.length() > 0
    }

}
