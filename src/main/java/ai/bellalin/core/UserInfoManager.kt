/*
 * Keeps user targeting values (extras, gender, location, PPID, ppmVer) as fields of a singleton
 * and persists each through KeyValueStore. Every setter assigns its field and passes the value to
 * savePref, which launches the write on the object's own Default-dispatcher scope and returns at
 * once. loadUserInfo restores from storage only the fields still null in memory, sending each
 * through its setter. buildUserInfo merges extras, the lifted custom ids and the PPID entry into a
 * new JSONObject. clear() resets the fields and wipes storage but keeps ppmVer.
 */
package ai.bellalin.core

import ai.bellalin.common.sdk.BaseBellalinInit
import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds user targeting data in memory and mirrors it to the "bellalin_user_info" prefs. Setters
 * update fields at once, while disk writes run later on Dispatchers.Default.
 */
object UserInfoManager {

    var buildType = BaseBellalinInit.BellalinBuildType.ROW

    /**
     * Set only by setExtras: 1 for the male gender value, 2 for female, null otherwise.
     */
    var gender: Int? = null
        private set

    private var location: Location? = null

    var ppidCustomId: JSONObject? = null

    private var userInfo: JSONObject? = null

    private var extras: JSONObject? = null

    /**
     * The array taken out of extras under "im_customIds"; it keeps its previous value when a new
     * extras object lacks that key.
     */
    private var customIds: JSONArray? = null

    private const val TAG = "p0"

    private var ppmVer: String? = null

    private var ppid: String? = null

    const val PREFS_NAME = "bellalin_user_info"
    const val KEY_LOCATION = "user_location"
    const val KEY_PPM_VER = "user_ppmVer"
    const val KEY_EXTRAS = "user_extras"
    const val KEY_PPID = "ppid"

    // Coroutine scope for async operations
    private val scope =
        CoroutineScope(Job() + Dispatchers.Default)

    /**
     * Reads on the Default dispatcher and awaits the result. It returns null when no context is
     * available or when the value equals a sentinel (empty string, false, or the MIN_VALUE of Int
     * or Long), so a stored "" reads the same as an absent key.
     */
    private suspend fun getPref(key: String, defaultValue: Any?): Any? =
        scope.async {
            AppContextHolder.getContext()?.let { context ->
                val prefs = KeyValueStore.getInstance(context, PREFS_NAME)
                val value = prefs.getValue(key, defaultValue)
                // Check if the value is non-default before returning
                val matchesDefault = when (value) {
                    is String -> value.isEmpty()
                    is Boolean -> value == false
                    is Int -> value == Int.MIN_VALUE
                    is Long -> value == Long.MIN_VALUE
                    else -> false
                }
                if (value != null && !matchesDefault) value else null
            }
        }.await()

    // Save a preference asynchronously
    private fun savePref(key: String, value: Any?) {
        // A null value writes nothing, so the stored entry keeps its old value; only clear() wipes
        // entries. The caller's field assignment happens before this write finishes.
        if (value != null) scope.launch {
            AppContextHolder.getContext()?.let { context ->
                val prefs = KeyValueStore.getInstance(context, PREFS_NAME)
                prefs.put(key, value)
            }
        }
    }

    /**
     * For example "abc" gives {"idType":"PPID","value":"abc"}, which buildUserInfo adds to
     * customIds.
     */
    fun setPpid(ppid: String?) {
        if (ppid != null) {
            ppidCustomId = JSONObject().apply {
                put("idType", "PPID")
                put("value", ppid)
            }
        } else {
            ppidCustomId = null
        }

        savePref(KEY_PPID, ppid)
        this.ppid = ppid
    }

    fun getPpid(): String? = ppid

    fun getExtras(): JSONObject? = extras

    /**
     * Each field is loaded only if it is still null, so values set before loading take priority.
     * Each loaded value goes through its setter and is therefore saved again.
     */
    suspend fun loadUserInfo() = withContext(Dispatchers.Main.immediate) {
        setPpmVer(ppmVer ?: (getPref(KEY_PPM_VER, "") as String?))

        // A stored string that is not valid JSON yields null instead of throwing.
        setExtras(
            extras ?: (getPref(KEY_EXTRAS, "") as? String)?.let { stringValue ->
                try {
                    JSONObject(stringValue)
                } catch (e: JSONException) {
                    null
                }
            }
        )

        setPpid(ppid ?: (getPref(KEY_PPID, "") as String?))

        if (location == null) {
            val loadedLocation = (getPref(KEY_LOCATION, "") as String?)?.let { locationString ->
                var parsedLocation: Location? = null
                try {
                    // Parses the formatLocation layout: "12.5 ,-3.0 ,10.0 ,1700" splits into "12.5
                    // ", "-3.0 ", "10.0 " and "1700". The number parsers ignore the trailing
                    // spaces.
                    val parts = locationString.split(",".toRegex())
                        .toTypedArray()
                    val newLocation = Location("")
                    parsedLocation = newLocation
                    newLocation.apply {
                        latitude = parts[0].toDouble()
                        longitude = parts[1].toDouble()
                        accuracy = parts[2].toFloat()
                        time = parts[3].toLong()
                    }
                } catch (e: Exception) {
                    LogConfig.logger.logThrowable(TAG, "Failed to retrieve location from preferences", e)
                }
                parsedLocation
            }
            setLocation(loadedLocation)
        }
    }

    /**
     * Fields are joined with " ," in the order latitude, longitude, accuracy, time, which is the
     * order loadUserInfo reads them back.
     */
    fun formatLocation(location: Location): String {
        return "${location.latitude} ," +
                "${location.longitude} ," +
                "${location.accuracy} ," +
                "${location.time}"
    }

    /**
     * Gender is reset first, so extras without a recognised gender leave it null. Removing
     * "im_customIds" changes the caller's JSONObject as well.
     */
    fun setExtras(value: JSONObject?) {
        gender = null
        value?.let {
            val g = value.optInt("gender", Int.MIN_VALUE)
            if (g == BaseBellalinInit.GENDER.MALE.value) {
                gender = 1
            } else if (g == BaseBellalinInit.GENDER.FEMALE.value) {
                gender = 2
            }
            val cd = value.remove("im_customIds")
            if(cd != null){
                this.customIds = cd as JSONArray
            }
        }
        this.extras = value
        // A null extras is saved as "", which getPref later reports as absent.
        val valueString = value?.toString() ?: ""
        savePref(KEY_EXTRAS, valueString)
    }

    // Clear all user info
    fun clear() {
        // The setters below also launch their own saves. The ppmVer field is not reset, so the
        // cleared store gets it back.
        gender = null
        customIds = null
        this.setLocation(null)
        setExtras(null)
        setPpid(null)

        scope.launch {
            AppContextHolder.getContext()?.let { context ->
                val prefs = KeyValueStore.getInstance(context, PREFS_NAME)
                prefs.clear() // Clear all stored preferences
                // Restore previous ppmVer
                ppmVer?.let { prefs.put(KEY_PPM_VER, it) }
            }
        }
    }

    fun setLocation(value: Location?) {
        savePref(KEY_LOCATION, value?.let { formatLocation(it) })
        this.location = value
    }

    fun setPpmVer(value: String?) {
        savePref(KEY_PPM_VER, value)
        this.ppmVer = value
    }

    /**
     * Works on a copy of extras made by a toString round-trip, so the stored extras keep their
     * gender and customIds. Lifted custom ids are appended only when the copy already has a
     * "customIds" array. For example, extras {"customIds":[X]} with customIds [A] and PPID "p"
     * give customIds [X, A, PPID entry].
     */
    fun buildUserInfo(): JSONObject {
        val userInfo =
            extras?.let {
                val extrasString = it.toString()
                val obj = JSONObject(extrasString)
                obj.remove("gender")

                customIds?.let { cids ->
                    val cidArray = obj.optJSONArray("customIds")
                    if (cidArray != null) {
                        val cidsLen = cids.length()
                        if (cidsLen > 0) {
                            for (i in 0 until cidsLen) {
                                val cObj = cids.getJSONObject(i)
                                cidArray.put(cObj)
                            }
                        }
                    }
                }

                // JSONObject.put returns obj, so withPpid is non-null exactly when a PPID entry
                // exists.
                val withPpid = ppidCustomId?.let { ppid ->
                    val cIdArray = obj.optJSONArray("customIds")
                    obj.put("customIds", (cIdArray ?: JSONArray()).put(ppid))
                }

                // With no PPID set, any PPID entries that came in with extras are removed.
                if (withPpid == null) {
                    val cidArray = obj.optJSONArray("customIds")
                    if (cidArray != null) {
                        val cidsLen = cidArray.length()
                        if(cidsLen > 0) {
                            // Walk backwards so removals don't shift entries still to be checked
                            for (i in cidsLen - 1 downTo 0) {
                                val cObj = cidArray.getJSONObject(i)
                                if ("PPID" == cObj.get("idType")) {
                                    cidArray.remove(i)
                                }
                            }
                        }
                    }
                }

                // Returns from buildUserInfo itself, so userInfo is assigned only in the no-extras
                // case.
                return obj
            } ?: JSONObject().apply {
                ppidCustomId?.let { ppid ->
                    put("customIds", JSONArray().put(ppid))
                } ?: run {
                    val cidArray = optJSONArray("customIds")
                    if (cidArray != null) {
                        val cisLen = cidArray.length()
                        if (cisLen > 0) {
                            // Walk backwards so removals don't shift entries still to be checked
                            for (i in cisLen - 1 downTo 0) {
                                val edObj = cidArray.getJSONObject(i)
                                val ePPID = edObj.get("idType")
                                if ("PPID" == ePPID) {
                                    cidArray.remove(i)
                                }
                            }
                        }
                    }
                }
            }
        return  userInfo
    }
}
