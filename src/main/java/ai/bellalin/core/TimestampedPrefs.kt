/*
 * Wraps a named KeyValueStore and keeps in "last_ts" the wall-clock time of the latest
 * putValueWithTime call; putValue and removeKey leave that timestamp unchanged.
 */
package ai.bellalin.core

import android.content.Context

internal class TimestampedPrefs(context: Context, fileKey: String) {

    var store = KeyValueStore.getInstance(context, fileKey)

    fun getBoolean(key: String): Boolean? {
        return if (containsKey(key)) {
            // A missing key returns null through the containsKey check, so the default true only
            // serves as a fallback.
            store.getValue(key, true) as Boolean
        } else {
            null
        }
    }

    fun clear() {
        store.clear()
    }

    fun putValue(key: String, value: Any) {
        store.put(key, value)
    }

    /**
     * Returns 0 until putValueWithTime has run since the last clear.
     */
    fun getLastUpdatedTime(): Long {
        return store.getValue("last_ts", 0L) as Long
    }

    fun getString(key: String): String{
        return store.getValue(key, "") as String
    }

    fun putValueWithTime(key: String, value: Any) {
        this.putValue(key, value)
        this.putValue("last_ts", System.currentTimeMillis())
    }

    fun containsKey(key: String): Boolean {
        return store.contains(key)
    }

    fun removeKey(key: String): Boolean {
        return store.remove(key)
    }
}
