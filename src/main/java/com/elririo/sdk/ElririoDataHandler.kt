/*
 * Merges a server JSON array of per-adunit targeting and events into the cached adunit config for
 * one network, saves the merged object back to the cache, and serves it as maps or as a string.
 * The merge runs once, when the object is built, so every getter reads the same merged JSONObject.
 * The merging and parsing work is done by the JSONObject extension functions
 * getTargetingJsonArray, getEventsJsonObject, parseKeyValues, parseEventsConfig and parseForCache.
 */
package com.elririo.sdk

import org.json.JSONArray
import org.json.JSONObject

internal class ElririoDataHandler(
    val elririoServerData: String,
    val cacheManager: CacheManager,
    val networkCode: String
) {
    /**
     * The cache is read and written here, during construction, before any getter can run.
     */
    private val adunitKeyValueData = parseInputData(elririoServerData, cacheManager)

    fun getKeyValues(): HashMap<String, HashMap<String, String>> {
        return adunitKeyValueData.parseKeyValues()
    }

    fun getEventsConfig(): HashMap<String, HashMap<String, Int>> {
        return adunitKeyValueData.parseEventsConfig()
    }

    fun getCacheData(): String {
        return adunitKeyValueData.parseForCache()
    }

    private fun parseInputData(
        keyValuePairs: String,
        cacheManager: CacheManager
    ): JSONObject {
        val cacheKey = "${Constants.ADUNITS_CONFIG_CACHE_KEY_NAME}_$networkCode"

        // Holding this instance's lock keeps the read, merge and save steps together for calls on
        // the same handler.
        return synchronized(this) {
            val existingCacheString = cacheManager.readData(cacheKey)
            val adunitsData = if (existingCacheString == "") JSONObject() else JSONObject(existingCacheString)

            when {
                keyValuePairs == "" && existingCacheString == "" -> adunitsData
                // With no server data, cached adunits keep their targeting but lose their events.
                keyValuePairs == "" && existingCacheString != "" -> {
                    for (key in adunitsData.keys()) {
                        val adData = adunitsData.getJSONObject(key)
                        adData.put(Constants.EVENTS, JSONObject()) // resetting events. We take new events from server. If not provide then none. If provided then in else section.
                        adunitsData.put(key, adData)
                    }
                    adunitsData
                }
                else -> {
                    // Adunits missing from the server array keep their cached entry unchanged. For
                    // example, cached a: k=1 merged with server a: k=2, j=3 gives a: k=2, j=3.
                    val dataObject = JSONArray(keyValuePairs)
                    for (i in 0 until dataObject.length()) {
                        val adunitObj = dataObject.getJSONObject(i)
                        // This is null when the adunit was never cached, and the extension
                        // functions accept null.
                        val cacheObj = adunitsData.optJSONObject(adunitObj.getString(Constants.ADUNIT))
                        val targetingArray = cacheObj.getTargetingJsonArray(adunitObj) // targeting merges cached and new key values
                        val eventsObject = cacheObj.getEventsJsonObject(adunitObj) // For events. New events replace old completely
                        val kv = JSONObject()
                        kv.put(Constants.TARGETING, targetingArray)
                        kv.put(Constants.EVENTS, eventsObject)
                        adunitsData.put(adunitObj.getString(Constants.ADUNIT), kv)
                    }
                    adunitsData
                }
            }.also {
                cacheManager.saveData(cacheKey, it.toString())
            }
        }
    }
}
