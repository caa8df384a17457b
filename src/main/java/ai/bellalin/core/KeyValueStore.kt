/*
 * Wraps one private SharedPreferences file per prefixed key and reads and writes only Boolean,
 * Int, Long and String values. Instances are cached in the companion's map under a shared lock. On
 * API 24 and up, getInstance also writes a cold-start marker file, and when that file is newly
 * created the store is cleared. Stored data therefore survives only while its marker file exists.
 * prefixedKey records every full key it hands out.
 */
package ai.bellalin.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream

class KeyValueStore private constructor(context: Context, fileKey: String) {

  private var prefs: SharedPreferences = context.getSharedPreferences(fileKey, Context.MODE_PRIVATE)

  fun contains(key: String): Boolean {
    return prefs.contains(key)
  }

  /**
   * The runtime type of defaultValue picks the reader; a null default or another type returns the
   * default unchanged. If the stored type differs, SharedPreferences throws ClassCastException.
   */
  fun getValue(key: String, defaultValue: Any?): Any? {
    val result: Any?
    when (defaultValue) {
      is Boolean -> result = prefs.getBoolean(key, defaultValue)
      is Int -> result = prefs.getInt(key, defaultValue)
      is Long -> result = prefs.getLong(key, defaultValue)
      is String -> result = prefs.getString(key, defaultValue)
      else -> {
        LogConfig.logThrowable(
          TAG, "Key type is not supported by pref, returning default value")
        result = defaultValue
      }
    }
    return result
  }
  /**
   * An unsupported type is only logged (a no-op), and apply still commits an empty edit.
   */
  fun put(key: String, value: Any) {
    val editor: SharedPreferences.Editor = prefs.edit()
    when (value) {
      is Boolean -> editor.putBoolean(key, value)
      is Long -> editor.putLong(key, value)
      is Int -> editor.putInt(key, value)
      is String -> editor.putString(key, value)
          else -> LogConfig.logThrowable(
            TAG, "Key value store doesn't support this format")
    }
    editor.apply()
  }

  /**
   * Returns false when the key is absent; apply writes to disk asynchronously.
   */
  fun remove(key: String): Boolean {
    return if (contains(key)) {
      prefs.edit().remove(key).apply()
      true
    } else {
      false
    }
  }

  fun clear() {
    prefs.edit().clear().apply()
  }

  companion object KeyValueStoreFactory {

    private const val keyPrefix = "ai.bellalin.KeyValueStore"
    private val TAG = "d0"
    var instances = HashMap<String, KeyValueStore>()
    private val lock = Any()
    private val registeredKeys = mutableSetOf<String>()

    fun getRegisteredKeys(): Set<String> {
      return synchronized(lock) { registeredKeys.toSet() }
    }

    fun getInstance(context: Context, fileKey: String): KeyValueStore {
      // Runs on every call, before the cache lookup, so a missing marker clears even an already
      // cached instance.
      val coldStart = createColdStartMarker(context, fileKey)
      val value = prefixedKey(fileKey)
      // Both reads happen under the lock; the second read inside the creating block prevents two
      // threads from each constructing a store for the same key.
      var kvs: KeyValueStore? = synchronized(lock) { instances[value] }
      kvs ?: synchronized(lock) {
        kvs = instances[value]
        if (kvs == null) {
          kvs = KeyValueStore(context, value)
          instances[value] = kvs!!
        }
        kvs
      }
      if (coldStart){
        // This will clear the value if a file has been deleted from kvs
        kvs!!.clear()
      }

      return kvs!!
    }

    /**
     * Every call records the full key, for example "ai.bellalin.KeyValueStore.ads" for fileKey "ads".
     * Repeats are absorbed by the set.
     */
    fun prefixedKey(fileKey: String): String {
      synchronized(lock) { registeredKeys.add("$keyPrefix.$fileKey") }
      return "$keyPrefix.$fileKey"
    }

    // Returns true whenever the cold start marker file did not exist yet.
    private fun writeToFile(prefName: String, context: Context): Boolean {
      var isFileCreated = false
      NetworkUtils.getDir(context).mkdir()
      // The marker uses the unprefixed fileKey; for example, "ads" gives "ads_coldStart" in
      // NetworkUtils' directory.
      val prefFile = File(NetworkUtils.getDir(context), "${prefName}_coldStart")
      if (!prefFile.exists()) {
        var out: ObjectOutputStream? = null
        var fileOut: FileOutputStream? = null
        try {
          prefFile.createNewFile()
          fileOut = FileOutputStream(prefFile)
          out = ObjectOutputStream(fileOut)
          // The content is never read back; only the file's existence matters.
          out.writeBoolean(false)
          out.flush()
          isFileCreated = true
        } catch (e: IOException) {
          // On IOException isFileCreated stays false, so getInstance skips the clear.
          LogConfig.logThrowable(TAG, "Exception in creating the file")
        } finally {
          StreamUtils.closeStream(out)
          StreamUtils.closeStream(fileOut)
        }
      }
      return isFileCreated
    }

    private fun createColdStartMarker(context: Context, fileKey: String): Boolean {
      // Below API 24 no marker is written and the store is never cleared here.
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        writeToFile(fileKey, context)
      } else false
    }
  }
}
