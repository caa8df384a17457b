/*
 * Lets callers read the blacklist JSON without depending on its cache.
 */
package p.haeg.ads

import org.json.JSONObject

interface BlacklistProvider {
    fun getBlacklist(): JSONObject
}
