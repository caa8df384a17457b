/*
 * Keeps the SDK's parsed configs in an in-memory set, fills it from a persistent store and
 * refreshes it through a single background HTTP POST job. loadConfigsFromCache must run first
 * because it creates the store; until then every store call is skipped. Fetch results pass through
 * processResponse, which swaps entries in the set on the main thread and writes them back to the
 * store. Subclasses supply parsing, defaults, type lookup and store creation. Callers coordinate
 * through fetchJob and pendingConfigTypes so that a type already being fetched is awaited rather
 * than requested again.
 */
package ai.bellalin.core

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArraySet

abstract class BaseConfigManager {
    /**
     * Fetches run on the IO dispatcher. Only individual jobs are cancelled here, through
     * cancelFetch; the scope itself is not.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    private var cacheStore: ConfigStore? = null
    /**
     * Holds the types of the fetch in flight. It is filled before the job launches and cleared
     * when the job body finishes.
     */
    private val pendingConfigTypes = arrayListOf<ConfigType>()
    /**
     * At most one fetch runs at a time: fetchConfigs returns early while this job is active.
     */
    var fetchJob: Job? = null
    /**
     * Copy-on-write, so callers can iterate while another thread replaces entries. Membership
     * depends on Config.equals, because lookups compare against a freshly built default.
     */
    var cachedConfigs = CopyOnWriteArraySet<Config>()

    companion object {
        const val configPrefsName = "config_store"
        const val retryDelayMs = 1000L
        private val TAG = "b"
    }

    protected abstract fun parseConfig(configType: ConfigType, configJson: JSONObject): Config?
    protected abstract fun getSdkVersion(): String
    protected abstract fun getSdkName(): String
    protected abstract fun typeFromName(type: String): ConfigType
    protected abstract fun getRequiredConfigTypes(): Array<ConfigType>
    protected abstract fun createCacheStore(context: Context, prefName: String): ConfigStore?
    protected abstract fun getDefaultConfig(configType: ConfigType): Config

    /**
     * Example: required [A, B], with A cached and B pending in an active job. B marks
     * hasActiveFetch, so the call waits and then returns because nothing is left to fetch. With
     * preEmptive set, cached types are requested again.
     */
    suspend fun checkRequiredConfigOtherwiseRequest(requiredConfigs: Array<ConfigType>, preEmptive: Boolean = false) {
        val configsToFetch = arrayListOf<ConfigType>()
        var hasActiveFetch = false

        for (configType in requiredConfigs) {
            if (!preEmptive && isCached(configType)) continue

            // With no job, or a finished one, a type never counts as a duplicate, even if
            // pendingConfigTypes still lists it.
            val isDuplicate = fetchJob?.let { job ->
                job.isActive && pendingConfigTypes.contains(configType)
            } ?: false

            if (isDuplicate) hasActiveFetch = true else configsToFetch += configType
        }

        if (hasActiveFetch) awaitFetchJob()
        if (configsToFetch.isEmpty()) return

        awaitFetchJob()                        // wait for any in-flight fetch launched earlier
        fetchConfigs(configsToFetch)           // launch immediate fetch for missing required configs
        awaitFetchJob()                        // wait for this fetch to complete before returning.
    }

    /**
     * Does nothing when no context is available. Otherwise it fetches every required type when the
     * cache is empty, or only the expired ones when it is not, and in both cases only while the
     * network is up.
     */
    suspend fun loadConfigsFromCache() {
        AppContextHolder.getContext()?.let { context ->
            cacheStore = createCacheStore(context, configPrefsName)
            val configsFromCache = cacheStore?.loadConfigs(getRequiredConfigTypes())
            val owner = this
            val replaceCache = object : Runnable {
                override fun run() {
                    configsFromCache?.let {
                        owner.cachedConfigs.clear()
                        owner.cachedConfigs.addAll(configsFromCache)
                    }
                }
            }
            // The set is swapped on the main thread. Immediate dispatch skips a redispatch if the
            // caller is already on it. A null load leaves the set untouched.
            withContext(Dispatchers.Main.immediate) { replaceCache.run() }
            for (config in cachedConfigs) {
                Logger.log(TAG, "${config.getType()} is served from cache")
            }
            if ((configsFromCache == null || configsFromCache.isEmpty()) && NetworkChecker.isNetworkAvailable(context)) {
                fetchConfigs(getRequiredConfigTypes().toMutableList())
            } else {
                // Despite its name, filterValidTypes returns the types whose stored copy has
                // expired.
                val validTypes = filterValidTypes(getRequiredConfigTypes().toMutableList())
                if (validTypes.isNotEmpty() && NetworkChecker.isNetworkAvailable(context)) {
                    fetchConfigs(validTypes)
                }
            }
        }
    }

    private fun filterValidTypes(configTypes: List<ConfigType>): List<ConfigType> {
        val validTypes = arrayListOf<ConfigType>()
        for (configType in configTypes) {
            // When there is no store, the comparison against true fails, so no type is selected.
            if (cacheStore?.isConfigExpired(configType, getConfigExpiry(configType)) == true) {
                validTypes += configType
            }
        }
        return validTypes
    }

    /**
     * A default is built on every call and the set is scanned linearly. The result is the cached
     * instance that equals it, or the default itself, so this never returns null.
     */
    fun getConfig(configType: ConfigType): Config {
        val config = getDefaultConfig(configType)
        for (cached in cachedConfigs) {
            if (config == cached) {
                return cached
            }
        }
        return config
    }

    fun isCached(config: ConfigType): Boolean {
        return cachedConfigs.contains(getConfig(config))
    }

    fun hasAllRequiredConfigs(requiredConfigs: Array<ConfigType>): Boolean {
        for (requiredConfig in requiredConfigs) {
            if (!cachedConfigs.contains(getConfig(requiredConfig))) return false
        }
        return true
    }

    /**
     * The check is plain string inequality. Cached "2.0.0" against latest "2.1.0" logs, and so
     * would any other differing string.
     */
    fun checkSdkUpdate() {
        (getConfig(ConfigType.TYPE_ROOT) as RootConfig).sdk?.let {
            if (it.latest.isNotEmpty() && !isLatestVersion(it.latest)) {
                Logger.logWithLevel(2, "[Bellalin]", "Latest version (${it.latest}) of SDK is available")
            }
        }
    }

    fun isLatestVersion(latestVersion: String?) = latestVersion == getSdkVersion()
    fun getConfigExpiry(configType: ConfigType) = getConfig(configType).expiry

    /**
     * The request is built before the active-job check. That means the !! on the root config's url
     * and retry throws even when the call would have been ignored. While a job is active, the
     * requested types are dropped silently, which is why callers await first.
     */
    private fun fetchConfigs(arrayOfConfigTypes: List<ConfigType>) {
        val rootConfig = getConfig(ConfigType.TYPE_ROOT) as RootConfig
        val body = buildRequestBody(arrayOfConfigTypes)
        val request = BaseRequest(
            BaseRequest.HttpMethod.POST,
            rootConfig.url!!,
            null,
            body = body,
            headers = buildHeaders(),
            retryCount = rootConfig.retry!!.count,
            retryInterval = rootConfig.retry!!.interval
        )
        if (fetchJob?.isActive == true) {
            Logger.log(TAG, "Config fetch is already in progress.")
            return
        }
        // Recorded before launch, so concurrent callers see these types as pending right away.
        pendingConfigTypes.addAll(arrayOfConfigTypes)
        fetchJob = scope.launch {
            val response = HttpRequestExecutor(request).executeWithRetry()
            if (response.isError.not()) {
                // If the job was cancelled during the request, this throws CancellationException,
                // and the rest of the body, including processing, is skipped.
                ensureActive()
                try {
                    // A null body becomes "". That throws JSONException, and every requested type
                    // gets an attempt time.
                    processResponse(arrayOfConfigTypes, JSONObject(response.bodyText ?: ""))
                } catch (e: JSONException) {
                    for (configType in arrayOfConfigTypes) {
                        cacheStore?.setLastAttemptedTime(configType, SystemClock.elapsedRealtime())
                    }
                    Logger.log(TAG, "Invalid Response received.", e)
                }
            } else {
                for (configType in arrayOfConfigTypes) {
                    cacheStore?.setLastAttemptedTime(configType, SystemClock.elapsedRealtime())
                }
                Logger.log(TAG, "Network issues in fetching the configs.")
            }
            pendingConfigTypes.clear()
        }
    }

    /**
     * Expects {"configs":[{"status","type","lastUpdatedTs","content"}]}. Entries for types not
     * requested are skipped. Status 200 parses and caches the config, 304 keeps the current one,
     * and any other status only records the attempt. The first malformed entry stops the loop and
     * marks every requested type as attempted.
     */
    internal suspend fun processResponse(configTypes: List<ConfigType>, configJson: JSONObject) {
        try {
            val configArray = configJson.getJSONArray("configs")
            for (i in 0..<configArray.length()) {
                val configData = configArray.get(i) as JSONObject
                val statusCode = configData.getInt("status")
                val configTypeName = configData.getString("type")
                val lastUpdatedTime = configData.getLong("lastUpdatedTs")
                // Matching is by the type's string value, not by ConfigType identity.
                if (configTypes.any { it.value == configTypeName }.not()) continue

                when (statusCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val configJSON = configData.getJSONObject("content")
                        val parsedConfig = parseConfig(typeFromName(configTypeName), configJSON)
                        if (parsedConfig?.isValid == true) {
                            Logger.log(TAG, "Config parsed successfully and cached - ${parsedConfig.mType.value}")
                            withContext(Dispatchers.Main.immediate) {
                                // A set does not replace an equal element on add, so the old
                                // instance is removed first. Without this, the stale config would
                                // stay.
                                cachedConfigs.remove(parsedConfig)
                                cachedConfigs.add(parsedConfig)
                            }
                            // The store receives the server's lastUpdatedTs. That value is sent
                            // back on the next request.
                            cacheStore?.putConfig(
                                typeFromName(configTypeName),
                                parsedConfig.toJson().toString(),
                                lastUpdatedTime
                            )
                        } else {
                            Logger.log(
                                TAG,
                                "Config is not valid $configTypeName , falling back to default or last saved configs"
                            )
                        }
                    }

                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        Logger.log(TAG, "Config has not been changed. falling back to default or last saved configs")
                    }
                }

                // Runs for every matched entry whatever its status, so invalid and unchanged
                // configs also get a fresh attempt time.
                cacheStore?.setLastAttemptedTime(typeFromName(configTypeName), SystemClock.elapsedRealtime())
            }
        } catch (e: JSONException) {
            for (configType in configTypes) {
                cacheStore?.setLastAttemptedTime(configType, SystemClock.elapsedRealtime())
            }
            Logger.log(TAG, "Invalid Response received.", e)
        } catch (e: Exception) {
            for (configType in configTypes) {
                cacheStore?.setLastAttemptedTime(configType, SystemClock.elapsedRealtime())
            }
            Logger.log(TAG, "Exception occurred while converting config response into JSON")
        }
    }

    /**
     * Example: {"appId":..., "version":..., "configs":[{"type":..., "lastUpdatedTs":...}]}. With
     * no store, org.json's put with a null value leaves the lastUpdatedTs name out.
     */
    private fun buildRequestBody(arrayOfConfigTypes: List<ConfigType>): JSONObject {
        val configsInfo = JSONArray()
        val appId = AppContextHolder.getAppId()
        val sdkVersion = getSdkVersion()
        for (configType in arrayOfConfigTypes) {
            val configJson = JSONObject()
            configJson.put("type", configType.value)
            configJson.put("lastUpdatedTs", cacheStore?.getLastUpdatedTime(configType))
            configsInfo.put(configJson)
        }
        val payload = JSONObject()
        payload.put("appId", appId)
        payload.put("version", sdkVersion)
        payload.put("configs", configsInfo)
        return payload
    }

    private fun buildHeaders(): Map<String, String> {
        // Insertion-ordered, so headers are applied in the order put.
        val headers = LinkedHashMap<String, String>()
        headers.apply {
            put("user-agent", AppContextHolder.getUserAgent())
            put("Content-Type", "application/json")
        }
        return headers
    }

    /**
     * Clearing the reference lets the next fetchConfigs start at once, even before the cancelled
     * coroutine has finished.
     */
    fun cancelFetch() {
        if (fetchJob?.isActive == true) {
            fetchJob?.cancel()
        }
        fetchJob = null
    }

    private suspend fun awaitFetchJob() {
        // Returns immediately when there is no job or it has completed.
        fetchJob?.takeIf { it.isActive }?.join()
    }

    /**
     * Feeds AssetConfigStore.sessionJson through the same processResponse path as a network reply,
     * then broadcasts that a mock was used. Both !! uses throw if no session JSON is loaded.
     */
    class MockResponseSender(
        private val owner: BaseConfigManager,
        private val configTypes: List<ConfigType>
    ) {
        suspend fun run() {
            owner.processResponse(configTypes, AssetConfigStore.sessionJson!!)
            EventConstants.Broadcaster.sendBroadcast(
                Intent(EventConstants.EventType.MOCK_RESPONSE_USE.toString()).apply {
                    putExtra("mock_response_type", "config")
                    putExtra("mock_response", AssetConfigStore.sessionJson!!.toString())
                }
            )
        }
    }
}
