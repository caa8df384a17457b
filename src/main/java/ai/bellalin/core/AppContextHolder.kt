package ai.bellalin.core

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide SDK state: the application context, the app id given at initialization, the
 * foreground flag, and the SDK version stored on disk.
 */
object AppContextHolder {
    private const val PREFS_NAME = "bellalin_sdk_info"
    private const val KEY_SDK_VERSION = "sdk_version"
    private const val KEY_PREFS = "prefs"

    var appContext: Context? = null
        private set

    val context: Context?
        @JvmName("context") get() = appContext

    val isAppInForeground = AtomicBoolean(false)

    private var appId: String? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun getContext(): Context? = appContext

    fun getAppId(): String? = appId

    fun setAppId(appId: String) {
        this.appId = appId
    }

    /**
     * The account is the app id the SDK was initialized with.
     */
    fun getAccountId(): String? = appId

    fun getUserAgent(): String = System.getProperty("http.agent") ?: "Android"

    fun getStoredSdkVersion(context: Context?): String? =
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(KEY_SDK_VERSION, null)

    fun setSdkVersion(context: Context?, version: String) {
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putString(KEY_SDK_VERSION, version)?.apply()
    }

    /**
     * Records the names of the preference files the SDK keeps.
     */
    fun setPrefs(context: Context?, prefNames: Set<String>) {
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putStringSet(KEY_PREFS, prefNames)?.apply()
    }

    fun getCacheDir(context: Context?): File = File(context?.cacheDir, "bellalin")

    /**
     * Empties the directory, keeping only the entries named in keep.
     */
    fun prepareCacheDir(dir: File, keep: Set<String>?) {
        dir.listFiles()?.forEach { if (keep?.contains(it.name) != true) it.deleteRecursively() }
    }
}
