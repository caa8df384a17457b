/*
 * Holds the SDK configuration JSON, loaded from a cached file, and answers per-SDK lookups in its
 * "adSdks" and "mediations" sections. The base config service is given the cache file name,
 * endpoint and preference keys. This class decodes the downloaded payload, checks how old the
 * cache is and reports readiness. The companion holds process-wide values: an API key that must be
 * assigned before it is read, and a session UUID, user agent, package name and app version that
 * are computed lazily.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject
import p.haeg.ads.AdLogger.ignoreException

class SdkConfig : BaseConfigService(
    ConfigParams(
        fileNameToCache = "sdk_c.json",
        configEndPoint = SdkConfigRequest(null, Any::class.java, null),
        lastCachingTimePrefKey = "sdk_c_last_update",
        existencePrefKey = "ge_sdk_c_exist"
    )
), BlacklistProvider {
    /**
     * Starts empty, so lookups return null and hasContent is false until the object is replaced.
     */
    private var config = JSONObject()
    /**
     * Starts true; only reset sets it to false, and nothing in this class sets it back.
     */
    private val loaded = AtomicBoolean(true)
    fun getAdSdkConfig(adSdk: AdSdk): JSONObject? {
        try {
            return if (config.has("adSdks")) {
                // A missing entry for the SDK gives null through optJSONObject; a non-object
                // "adSdks" value throws, is logged, and the lookup returns null.
                config.getJSONObject("adSdks").optJSONObject(adSdk.lowerCaseName)
            } else null
        } catch (ex: JSONException) {
            ignoreException(ex)
        }
        return null
    }

    fun getMediationConfig(adSdk: AdSdk): JSONObject? {
        try {
            return if (config.has("mediations")) {
                config.getJSONObject("mediations").optJSONObject(adSdk.lowerCaseName)
            } else {
                null
            }
        } catch (ex: JSONException) {
            ignoreException(ex)
        }
        return null
    }

    /**
     * The whole configuration object serves as the blacklist.
     */
    override fun getBlacklist(): JSONObject = config

    override fun hasContent() = config.length() > 0


    override fun isCacheExpired(): Boolean {
        val lastFetchTimestamp = SdkStorage.get().getLong("sdk_c_last_update", 0)
        // The default delay is 72 hours, 259,200,000 ms, unless the block-list config sets
        // "mobileCngDelay". Example: a fetch 10 hours ago with the default delay gives true.
        val cacheDelay = SdkManager.blockListHolder.getLong("mobileCngDelay", 72 * 3600000L)
        return (System.currentTimeMillis() - lastFetchTimestamp) < cacheDelay
    }

    override fun loadFromCache() {
        val content = SdkStorage.get().readFile("sdk_c.json")

        // An empty file leaves the current config untouched, and so does malformed JSON, which is
        // only logged.
        if (content.isEmpty()) return

        try {
            config = JSONObject(content)
        } catch (ex: JSONException) {
            ignoreException(ex)
        }
    }

    override fun parseRawData(content: String): String {
        // The payload is URL-encoded text under "json"; a missing or empty value throws.
        val encodedSDKConfiguration = JSONObject(content).optString("json", "")
        if (encodedSDKConfiguration.isEmpty()) {
            throw Exception("Can not decode SDKConfig, something is wrong with config [$content] or with key [json]")
        }


        // Records the SDK version under "sdk_last_version" before decoding.
        SdkStorage.get().putString("sdk_last_version", "2.7.1")
        // Decodes as UTF-8 URL encoding, so "+" becomes a space and %XX sequences become
        // characters.
        return URLDecoder.decode(encodedSDKConfiguration, "utf-8")
    }

    override fun reset() {
        loaded.set(false)
    }

    override fun isReady(): Boolean {
        return loaded.get()
    }

    override fun getTimeout(): Long {
        return 0L
    }

    override fun onConfigLoadFailed() {

    }

    override fun onConfigLoaded() {

    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var apiKey: String

        /**
         * Each lazy value is computed once, on first access, and then reused for the life of the
         * process.
         */
        val sessionUuid: UUID by lazy { SessionUuidSupplier() }

        val userAgent: String? by lazy { UserAgentSupplier() }

        val packageName: String? by lazy { PackageNameSupplier() }

        val appVersion: String? by lazy { AppVersionSupplier() }
    }
}
