/*
 * Builds the metadata for one network from the server response, or falls back to the cached copy,
 * and saves the result back to the cache. This happens when the object is built.
 */
package com.elririo.sdk

import org.json.JSONObject

internal class ElririoMetaDataHandler(
    val networkData: String,
    val cacheManager: CacheManager,
    val networkCode: String
) {
    val metaData = parseNetworkData()

    fun getNextFetchRequestTime(): Long {
        val nextFetchRequest = metaData.optString(Constants.NEXT_FETCH_REQUEST,"0")
        return nextFetchRequest.toLong()
    }

    fun getStartAfresh(): Boolean {
        return metaData.optBoolean(Constants.START_AFRESH_STRING, true)
    }

    fun parseNetworkData(): JSONObject {
        val cacheKey = "${Constants.ELRIRIO_METADATA_CACHE_KEY_NAME}_$networkCode"

        // Locking on the class object serializes the metadata read and save across every instance.
        val resultObject =  synchronized(ElririoMetaDataHandler::class.java) {
            val cacheString = cacheManager.readMetadata(cacheKey)
            when {
                // If there is no server data and no cache, the getters fall back to a fetch time
                // of 0 and a startAfresh of true.
                networkData == "" && cacheString == "" -> JSONObject()
                networkData == "" && cacheString != "" -> JSONObject(cacheString)
                else -> {
                    // Only the next fetch time is kept from the server data, and startAfresh is
                    // cleared after a server response.
                    val nextFetchRequestTime = JSONObject(networkData).optString(Constants.NEXT_FETCH_REQUEST,"0")
                    JSONObject().apply {
                        put(Constants.NEXT_FETCH_REQUEST, nextFetchRequestTime)
                        put(Constants.START_AFRESH_STRING, false)
                    }
                }
            }.also { cacheManager.saveMetadata(cacheKey, it.toString()) }
        }
        return resultObject
    }
}
