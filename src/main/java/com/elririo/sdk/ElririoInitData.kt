/*
 * Loads the cached adunit config and the cached metadata for one network without any server data
 * and without writing to the cache. Both are parsed once, when the object is built, and the
 * getters read from them, with an empty JSONObject used when nothing is cached.
 */
package com.elririo.sdk

import org.json.JSONObject

internal class ElririoInitData(
    val cacheManager: CacheManager,
    val networkCode: String
) {
    private val adunitKeyValueData = parseCacheData(cacheManager)
    private val metaData = parseMetaData(cacheManager)

    fun getKeyValues(): HashMap<String, HashMap<String, String>> {
        return adunitKeyValueData.parseKeyValues()
    }

    fun getEventsConfig(): HashMap<String, HashMap<String, Int>> {
        return adunitKeyValueData.parseEventsConfig()
    }

    fun getNextFetchRequestTime(): Long {
        // The time is stored as a string. toLong throws NumberFormatException if the stored value
        // is not numeric.
        val nextFetchRequest = metaData.optString(Constants.NEXT_FETCH_REQUEST,"0")
        return nextFetchRequest.toLong()
    }

    fun getStartAfresh(): Boolean {
        // When no metadata is cached, this reports true.
        return metaData.optBoolean(Constants.START_AFRESH_STRING, true)
    }

    fun getCacheData(): String {
        return adunitKeyValueData.parseForCache()
    }

    private fun parseCacheData(
        cacheManager: CacheManager
    ): JSONObject {
        val cacheKey = "${Constants.ADUNITS_CONFIG_CACHE_KEY_NAME}_$networkCode"

        val cacheString = cacheManager.readData(cacheKey)
        return if (cacheString == "") JSONObject() else JSONObject(cacheString)
    }

    private fun parseMetaData(
        cacheManager: CacheManager
    ): JSONObject {
        val cacheKey = "${Constants.ELRIRIO_METADATA_CACHE_KEY_NAME}_$networkCode"

        val cacheString = cacheManager.readMetadata(cacheKey)
        return if (cacheString == "") JSONObject() else JSONObject(cacheString)
    }
}
