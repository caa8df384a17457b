/*
 * Decides whether an ad event is logged, appends logged events to a per-adunit JSON store, and
 * wraps that store with device and custom params for upload. updateEventLogs changes eventsData in
 * place, keyed by adunit. getEventsData then turns each key into an object holding adUnitId and
 * its events array.
 */
package com.elririo.sdk

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

public fun shouldLog(adunit: String, event: String, eventsConfig: HashMap<String, HashMap<String, Int>>, startingAfresh: Boolean): Boolean {
    // While starting afresh, a known event uses the defaults, so onAdClicked gives true and
    // onAdLoaded gives false. An unknown event falls through to eventsConfig.
    if (startingAfresh && Constants.defaultEventsConfig.containsKey(event)) return Constants.defaultEventsConfig.getValue(event) == Constants.TRUE
    // A missing adunit or a missing event gives false.
    return eventsConfig.get(adunit)?.get(event)?.equals(Constants.TRUE) ?: false
}

public fun updateEventLogs(eventsData: JSONObject, adunit: String, event: String, customParams: JSONObject) {
    // optJSONArray returns null for a missing or non-array value, and a fresh array is started in
    // that case.
    val events = eventsData.optJSONArray(adunit) ?: JSONArray()
    val json = JSONObject()
    json.put("id", getEventId(event))
    json.put("timestamp", Date().time)
    json.put("params", customParams)
    events.put(json)
    // Putting the array back only matters when it was newly created.
    eventsData.put(adunit, events)
}

private fun getEventId(event: String): Int {
    // An unknown event name makes !! throw, which maps to -1.
    return try { Constants.eventIDs[event]!! } catch (e: Exception) { -1 }
}

public fun getEventsData(eventsData: JSONObject, deviceInfo: JSONObject, customParams: JSONObject): JSONObject {
    val json = JSONObject()
    try {
        val iterator = eventsData.keys()
        val arr = JSONArray()
        while(iterator.hasNext()) {
            val adunit: String = iterator.next()
            val obj = JSONObject()
            obj.put("adUnitId", adunit)
            obj.put(Constants.EVENTS, eventsData.getJSONArray(adunit))
            arr.put(obj)
        }
        // With no tracked adunits the result stays empty, and sendElririoData then sends nothing.
        if(arr.length() > 0) {
            json.put("tracking", arr)
            json.put("fixedParams", deviceInfo)
            json.put("customParams", customParams)
        }
    } catch (e: Exception) { }
    return json
}
