/*
 * Holds weak references to an ad view and its activity, so this holder never keeps either alive.
 * Once markStarted has run, setActivity calls it again with each new activity, so
 * AppUtils.finishActivity is given the latest reference. reset detaches any hierarchy listener,
 * clears both references and returns the holder to not started.
 */
package p.haeg.ads

import android.app.Activity
import android.view.ViewGroup
import java.lang.ref.WeakReference

internal abstract class ActivityAwareViewHolder : AdAdapter {
    var viewRef: WeakReference<Any?>? = null
    protected var activityRef: WeakReference<Activity>? = null
    private var started = false

    override fun getView(): Any? =
        viewRef?.get()

    override fun getViewGroup(): ViewGroup? =
        if (viewRef?.get() is ViewGroup) viewRef?.get() as? ViewGroup else null

    override fun markStarted() {
        AppUtils.finishActivity(activityRef)
        started = true
    }

    val activity: Activity?
        get() = activityRef?.get()

    override fun setActivity(activity: Activity?) {
        if (activity != null) {
            activityRef = WeakReference(activity)
            if (started) markStarted()
        }
    }

    override fun reset() {
        viewRef?.apply {
            if (get() is ViewGroup) {
                (get() as ViewGroup).setOnHierarchyChangeListener(null)
            }
            clear()
        }
        activityRef?.clear()
        activityRef = null
        started = false
    }
}
