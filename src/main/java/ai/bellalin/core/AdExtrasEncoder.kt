package ai.bellalin.core

import org.json.JSONObject

object AdExtrasEncoder {
    /**
     * The publisher's extras as one JSON string.
     */
    fun encode(extras: Map<String, String>): String = JSONObject(extras as Map<*, *>).toString()
}
