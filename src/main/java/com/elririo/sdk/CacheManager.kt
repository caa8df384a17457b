/*
 * Stores string key-value pairs in two private SharedPreferences files, one for data and one for
 * metadata, each with its own save and read pair.
 */
package com.elririo.sdk

import android.content.Context

class CacheManager(val context: Context) {
    private val sharedpreferencesData =
            context.getSharedPreferences(Constants.CACHE_FILE_NAME, Context.MODE_PRIVATE)
    private val sharedpreferencesMetadata =
            context.getSharedPreferences(Constants.CACHE_FILE_NAME_METADATA, Context.MODE_PRIVATE)

    fun saveData(key: String, value: String) {
        // commit writes synchronously, and any exception is swallowed, so a failed save goes
        // unreported.
        try { sharedpreferencesData.edit().putString(key, value).commit() } catch (e: Exception) { }
    }
    fun readData(key: String): String {
        // A missing key reads as an empty string, so callers cannot tell it apart from a stored
        // empty value.
        return sharedpreferencesData.getString(key, "") ?: ""
    }
    fun saveMetadata(key: String, value: String) {
        try { sharedpreferencesMetadata.edit().putString(key, value).commit() } catch (e: Exception) { }
    }
    fun readMetadata(key: String): String {
        return sharedpreferencesMetadata.getString(key, "") ?: ""
    }
}
