package ai.bellalin.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tells listeners when the app moves to the foreground (its first activity starts) or to the
 * background (its last started activity stops).
 */
object AppLifecycle : Application.ActivityLifecycleCallbacks {

    interface AppStateListener {
        fun onForegroundChanged(isAppInForeground: Boolean)
    }

    private val listeners = CopyOnWriteArraySet<AppStateListener>()
    private var registered = false
    private var startedActivities = 0

    fun addAppStateListener(context: Context?, listener: AppStateListener) {
        synchronized(this) {
            if (!registered) {
                (context?.applicationContext as? Application)?.let {
                    it.registerActivityLifecycleCallbacks(this)
                    registered = true
                }
            }
        }
        listeners.add(listener)
    }

    fun addStateListener(context: Context, listener: AppStateListener) = addAppStateListener(context, listener)

    fun removeAppStateListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) listeners.forEach { it.onForegroundChanged(true) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0 && --startedActivities == 0) listeners.forEach { it.onForegroundChanged(false) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
