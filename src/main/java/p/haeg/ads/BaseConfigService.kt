/*
 * Keeps one piece of remote configuration in sync. fetch decides whether a download is needed,
 * passes each downloaded body through parseRawData into storage, reloads it with loadFromCache and
 * then calls onConfigLoaded. Subclasses supply the parsing, the in-memory content check, the
 * freshness test and the load callbacks, while ConfigParams supplies the endpoint and storage
 * keys. A failed download is tolerated when the existence flag shows a copy is already cached.
 */
package p.haeg.ads

import java.io.UnsupportedEncodingException
import org.json.JSONException

abstract class BaseConfigService(private val configServiceParams: ConfigParams) : AdStatusProvider {

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    abstract fun parseRawData(rawData: String): String
    abstract fun hasContent(): Boolean
    abstract fun onConfigLoaded()
    abstract fun onConfigLoadFailed()
    abstract fun isCacheExpired(): Boolean
    abstract fun loadFromCache()

    /**
     * Empty bodies, and bodies that parse to an empty string, are not stored; JSON and encoding
     * errors from parseRawData are logged and dropped, while other exceptions reach the caller.
     */
    fun saveRawData(rawData: String) {
        if (rawData.isEmpty()) return
        try {
            val parsedData = parseRawData(rawData)
            if (parsedData.isNotEmpty()) {
                SdkStorage.get().saveIfChanged(
                    parsedData,
                    configServiceParams.fileNameToCache,
                    configServiceParams.existencePrefKey,
                    configServiceParams.lastCachingTimePrefKey
                )
            }
        } catch (e: JSONException) {
            AdLogger.ignoreException(e)
        } catch (e: UnsupportedEncodingException) {
            AdLogger.ignoreException(e)
        }
    }

    fun isCached(): Boolean {
        return SdkStorage.get().getBoolean(configServiceParams.existencePrefKey, false)
    }

    fun isRefreshNeeded(): Boolean {
        // A refresh happens when nothing is cached, when the stored SDK version differs, or when
        // isCacheExpired returns false.
        return !isCached() || isVersionOutdated() || !isCacheExpired()
    }

    fun isVersionOutdated(): Boolean {
        // A missing stored version reads as "0", so a fresh install counts as outdated.
        return "2.7.1" != SdkStorage.get().getString("sdk_last_version", "0")
    }

    /**
     * Saving comes before loadFromCache so the reload runs after the new body has gone through the
     * save step.
     */
    private fun handleRawData(rawData: String) {
        saveRawData(rawData)
        loadFromCache()
        onConfigLoaded()
    }

    override suspend fun fetch() {
        if (isRefreshNeeded()) {
            // download failures are tolerated as long as a cached copy exists
            try {
                // A flow item with no rawResponse throws, so it lands in the same catch as a
                // network error.
                createRequestFlow(configServiceParams.configEndPoint).collect { info ->
                    info.rawResponse?.let { rawData ->
                        handleRawData(rawData)
                    } ?: throw Exception("Was not able to download ${this.javaClass.simpleName} correctly")
                }
            } catch (it: Exception) {
                AdLogger.ignoreException(it)
                // Without a cached copy, the failure is passed on after onConfigLoadFailed runs.
                if (!isCached()) {
                    onConfigLoadFailed()
                    throw it
                }
            }
        } else {
            if (!hasContent()) {
                try {
                    loadFromCache()
                } catch (it: Exception) {
                    AdLogger.ignoreFlagSevere(
                        "was not able to load config [${this.javaClass.simpleName}] from file, can not continue working",
                        true
                    )
                    onConfigLoadFailed()
                    throw it
                }
            }
        }
    }
}
