/*
 * Drives SDK startup and teardown. initialize checks for an app context and network reachability,
 * then on the IO scope clears stored prefs after an SDK version change, loads user info, fetches
 * config and reports the result. Secondary components start after that whatever the fetch
 * returned. Subclasses supply adapters, the version string, primary init/deinit and the config
 * fetch. A lifecycle listener, registered once, reruns the fetch and secondary init when the app
 * comes to the foreground and deinitializes on background. Before either, it cancels the startup
 * job and any earlier lifecycle job.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

abstract class SdkInitManager {
    /**
     * Every coroutine here, including those LifecycleObserver2 launches, is a child of this job
     * and runs on IO unless a dispatcher is given.
     */
    val parentJob = Job()
    val scope = CoroutineScope(parentJob + Dispatchers.IO)

    private var lifecycleListener: AppLifecycle.AppStateListener? = null
    /**
     * Held weakly, so if the listener is collected before a fetch finishes, provideCallback
     * receives null and no callback runs.
     */
    var listenerRef: WeakReference<BellalinSdkInitializationListener>? = null
    var primaryJob: Job? = null
    var secondaryJob: Job? = null
    /**
     * Each tier's flag is flipped with compareAndSet, so only one caller runs init and only one
     * runs deinit per transition.
     */
    var primaryInitialized = AtomicBoolean(false)
    var secondaryInitialized = AtomicBoolean(false)
    /**
     * Set only after a successful config fetch, either by the startup job or by a foreground
     * event.
     */
    var initialized = false

    protected abstract fun getAdapters(): Array<ComponentType>

    abstract fun getSdkVersion(): String
    protected abstract suspend fun initPrimaryComponents(context: Context?): Boolean
    protected abstract suspend fun deinitPrimaryComponents()
    abstract suspend fun fetchConfig(context: Context?): Boolean

    /**
     * Only the first caller since the last deinitialize gets past the flag and creates a new
     * random session id. Later callers get true without initPrimaryComponents running again.
     */
    suspend fun initPrimary(context: Context?): Boolean {
        if (primaryInitialized.compareAndSet(false, true)) {
            TxtLog.logThrowable(TAG, "Initializing primary components")
            context?.let { ConfigHolder.init(context) }
            SessionHolder.sessionId = UUID.randomUUID().toString()
            SessionReset.reset()
            return initPrimaryComponents(context)
        } else {
            TxtLog.logThrowable(TAG, "primary components already initialized")
            return true
        }
    }

    fun getEnabledNetworks(): List<String> = KeyValueStore.getRegisteredKeys().toList()

    /**
     * Both a stored context and a successful config fetch are required.
     */
    fun isSdkReady(): Boolean = AppContextHolder.getContext() != null && initialized

    fun initialize(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?) {
        // Consent is stored before the readiness check, so a repeat call on a ready SDK still
        // updates it.
        GdprConsentStore.consent = configuration.consent
        // When already ready, the listener is called back with no error and nothing else runs.
        if (isSdkReady()) {
            TxtLog.logThrowable(TAG, "Sdk already initialized")
            provideCallback(listener)
            return
        }

        val context = configuration.context.applicationContext

        AppContextHolder.init(context)

        val appContext = AppContextHolder.getContext()
        // Registration happens before the reachability check, so later foreground events can still
        // fetch config after an early failure here.
        appContext?.let { registerLifecycleListener(it) }

        if (appContext == null) {
            val err = BellalinAdRequestStatus.UnKnownError
            TxtLog.logThrowable(TAG, "Error initializing SDK due to null context")
            provideCallback(listener, err.message)
            return
        } else if (!NetworkUtils.NetworkChecker.isReachable(appContext)) {
            val err = BellalinAdRequestStatus.ServerUnreachable
            TxtLog.logThrowable(TAG, "SDK failed to initialize -${err.message}")
            provideCallback(listener, err.message)
            return
        }

        // Stored only on the path that reaches the coroutine. Early returns call the listener
        // directly.
        listenerRef = WeakReference(listener)

        val job = scope.launch {
            // The version check runs first, so stale prefs are cleared before user info and config
            // are read.
            clearOnVersionChange(appContext!!)
            AppContextHolder.setAppId(configuration.appId)
            UserInfoManager.loadUserInfo()
            val configFetched = fetchConfig(configuration.context)
            if (configFetched) {
                initialized = true
                provideCallback(listenerRef?.get())
            } else {
                provideCallback(listenerRef?.get(), BellalinAdRequestStatus.ConfigFetchFailed.message)
            }
            // Runs whether or not the fetch succeeded. The flag makes a later foreground call a
            // no-op.
            initSecondaryComponents()
        }
        // Kept so a lifecycle event can cancel and join this startup work before running its own.
        primaryJob = job
    }

    /**
     * A null error means success. Otherwise the text is wrapped in an Error. Main.immediate runs
     * the callback without a dispatch when already on the main thread. Logging happens at once,
     * even with no listener.
     */
    fun provideCallback(listener: BellalinSdkInitializationListener?, error: String? = null) {
        scope.launch(Dispatchers.Main.immediate) {
            listener?.onComplete(error?.let { Error(it) })
        }
        if (error == null) {
            TxtLog.log(
                2, "[Bellalin]", "Bellalin SDK initialized with account id: ${AppContextHolder.getAccountId()}"
            )
        } else {
            TxtLog.log(1, "[Bellalin]", error)
        }
    }

    /**
     * Resetting each flag lets the matching init run again on the next start.
     */
    suspend fun deinitialize() {
        if (primaryInitialized.compareAndSet(true, false)) {
            TxtLog.logThrowable(TAG, "DeInitializing Primary components")
            deinitPrimaryComponents()
        }
        if (secondaryInitialized.compareAndSet(true, false)) {
            TxtLog.logThrowable(TAG, "DeInitializing Secondary components")
            deinitSecondaryComponents()
        }
    }

    private fun clearOnVersionChange(context: Context?) {
        if (isVersionChanged(context)) {
            AppContextHolder.setPrefs(context, StoreCleaner.clearPrefs(context, getEnabledNetworks()))
            AppContextHolder.setSdkVersion(context, getSdkVersion())
            createCacheDirectory(context)
            TxtLog.logThrowable(TAG, "SDK/Version has changed, cleared out the prefs/db")
        }
    }

    private fun registerLifecycleListener(context: Context) {
        if (lifecycleListener == null) {
            lifecycleListener = LifecycleObserver2(scope, this)
            AppLifecycle.addStateListener(context, lifecycleListener!!)
        }
    }

    private fun isVersionChanged(context: Context?): Boolean {
        // No stored version counts as changed. A stored "1.2" against a current "1.3" gives true.
        return AppContextHolder.getStoredSdkVersion(context)
            ?.let { it != getSdkVersion() } ?: true
    }

    private fun createCacheDirectory(context: Context?) {
        val cacheDir: File = AppContextHolder.getCacheDir(context)
        AppContextHolder.prepareCacheDir(cacheDir, null)
        // mkdir returns false for an existing directory, so a failure is only logged when the path
        // also isn't a directory.
        val didAttemptCreate = cacheDir.mkdir()
        if (!didAttemptCreate && !cacheDir.isDirectory) {
            TxtLog.logThrowable(TAG, "Cannot create bellalin cache directory")
        }
    }

    fun initSecondaryComponents() {
        if (secondaryInitialized.compareAndSet(false, true)) {
            TxtLog.logThrowable(TAG, "Initializing Secondary components")
            SecondaryComponents.init()
        }
    }

    private fun deinitSecondaryComponents() =
        SecondaryComponents.deinit()

    companion object {
        private const val TAG = "c"
    }
}

private class LifecycleObserver2(
    scope: CoroutineScope,
    abstractInitManager: SdkInitManager
) : AppLifecycle.AppStateListener {
    /**
     * Weak references keep the lifecycle registration from holding the manager and scope. Once
     * they are gone, an event only records the foreground state.
     */
    val managerRef: WeakReference<SdkInitManager> = WeakReference(abstractInitManager)
    val scopeRef: WeakReference<CoroutineScope> = WeakReference(scope)

    override fun onForegroundChanged(isAppInForeground: Boolean) {
        AppContextHolder.isAppInForeground.set(isAppInForeground)

        val scope = scopeRef.get()
        val manager = managerRef.get()

        if (manager != null) {
            // A still running secondary job is cancelled before the new one proceeds
            val currentSecondaryJob = manager.secondaryJob?.takeIf { it.isActive }
            // secondaryJob is replaced before the old job finishes, which is why the previous one
            // was captured above.
            manager.secondaryJob = scope?.launch {
                manager.primaryJob?.takeIf { it.isActive }?.cancelAndJoin()
                currentSecondaryJob?.takeIf { it.isActive }?.cancelAndJoin()
                if (isAppInForeground) {
                    TxtLog.logThrowable(TAG, "Initializing the components")
                    // The fetch and secondary init run concurrently. The ready callback fires only
                    // for the first successful fetch while not yet initialized.
                    val fetchAsync = async {
                        val success = manager.fetchConfig(AppContextHolder.getContext())
                        if (manager.initialized.not() && success) {
                            manager.initialized = true
                            manager.provideCallback(manager.listenerRef?.get())
                        }
                        success
                    }
                    val secondaryAsync = async {
                        manager.initSecondaryComponents()
                    }
                    fetchAsync.await()
                    secondaryAsync.await()
                } else {
                    TxtLog.logThrowable(TAG, "Deinitializing the components")
                    // This resets both flags, so the next foreground event can initialize
                    // secondary components again.
                    manager.deinitialize()
                }
            }
        }
    }

    companion object {
        private val TAG = LifecycleObserver2::class.java.simpleName
    }
}
