/*
 * Extension functions that convert the adunit config object, shaped as {adunit: {targeting: [{key,
 * value}], events: {name: int}}}, into nested maps or a string. They also build each adunit's
 * merged targeting and events entries. The data handlers call the merge helpers once per server
 * entry, then call the parse helpers on the merged result.
 */
@file:JvmName("ElririoDataHandlerKt")

package com.elririo.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each adunit must hold a targeting array of objects with "key" and "value", otherwise the
 * org.json getters throw JSONException. Values are turned into strings, so 2 becomes "2", and when
 * a key repeats, the later entry wins.
 */
internal fun JSONObject.parseKeyValues(): HashMap<String, HashMap<String, String>> {
    val keyValuesHashMap = HashMap<String, HashMap<String, String>>()
    if (length() == 0) {
        return keyValuesHashMap
    }
    for (key in keys()) {
        val defaultHashMap = HashMap<String, String>()
        val adunitData = getJSONObject(key).getJSONArray(Constants.TARGETING)
        for (i in 0 until adunitData.length()) {
            val adunitObj = adunitData.getJSONObject(i)
            defaultHashMap[adunitObj.getString("key")] =  adunitObj.get("value").toString()
        }
        keyValuesHashMap[key] = defaultHashMap
    }
    return keyValuesHashMap
}

/**
 * Each adunit must hold an events object. getInt also accepts numeric strings and throws on
 * anything else.
 */
internal fun JSONObject.parseEventsConfig(): HashMap<String, HashMap<String, Int>> {
    val eventsMap = HashMap<String, HashMap<String, Int>>()
    if (length() == 0) {
        return eventsMap
    }
    for (key in keys()) {
        val eventsHashMap = HashMap<String, Int>()
        val eventObj = getJSONObject(key).getJSONObject(Constants.EVENTS)
        for(eventName in eventObj.keys()) {
            eventsHashMap[eventName] = eventObj.getInt(eventName)
        }
        eventsMap[key] = eventsHashMap
    }
    return eventsMap
}

internal fun JSONObject.parseForCache(): String {
    return toString()
}

/**
 * A null receiver means the adunit has no cache entry, so the network targeting is returned as it
 * is. Otherwise, network values win for keys present in both, and keys found only in the cache are
 * kept. For example, cache k=1, m=5 with network k=2 gives k=2, m=5.
 */
internal fun JSONObject?.getTargetingJsonArray(networkObj: JSONObject): JSONArray {
    val cacheTargetingArray = this?.getJSONArray(Constants.TARGETING) // Wrapping in this block as cacheObj can be null
    val networkTargetingArray = networkObj.getJSONArray(Constants.TARGETING)

    if (cacheTargetingArray == null)
        return networkTargetingArray

    // When a key repeats inside one array, associate keeps its last value.
    val cacheVals = (0 until cacheTargetingArray.length()).map { cacheTargetingArray.getJSONObject(it) }.associate { it.getString("key") to it.get("value") }
    val networkVals = (0 until networkTargetingArray.length()).map { networkTargetingArray.getJSONObject(it) }.associate { it.getString("key") to it.get("value") }

    val cachedKeys = cacheVals.keys
    val networkKeys = networkVals.keys
    val commonKeys = cachedKeys intersect networkKeys  // Key present in both
    val onlyInNetworkKeys = networkKeys subtract cachedKeys  // key present in network only
    val onlyInCacheKeys = cachedKeys subtract networkKeys  // key present in cache only
    // The output is ordered as common keys, then network-only keys, then cache-only keys.
    val newKeyValueData = (commonKeys + onlyInNetworkKeys + onlyInCacheKeys).map {
        val (k,v) = when {
            it in commonKeys -> it to networkVals.getValue(it) // Here we replace values with new one if keys are common
            it in onlyInNetworkKeys -> it to networkVals.getValue(it) // getting value from networkVals for only network keyValue pairs
            else -> it to cacheVals.getValue(it) // Getting keyValue pairs from cache not in network
        }
        JSONObject().apply {
            put("key", k)
            put("value", v)
        }
    }
    return JSONArray(newKeyValueData)
}

/**
 * The receiver is ignored: network events replace the cached ones entirely, and if the network has
 * none, the result is empty.
 */
internal fun JSONObject?.getEventsJsonObject(networkObj: JSONObject): JSONObject {
    return networkObj.optJSONObject(Constants.EVENTS) ?: JSONObject()
}
