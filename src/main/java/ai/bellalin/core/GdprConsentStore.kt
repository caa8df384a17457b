package ai.bellalin.core

import org.json.JSONObject

/**
 * The GDPR consent given at initialization or updated later; sent with each bid request.
 */
object GdprConsentStore {
    @Volatile
    var consent: JSONObject? = null
}
