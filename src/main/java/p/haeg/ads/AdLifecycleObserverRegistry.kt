/*
 * Keeps a process-wide map from weak references to ad objects to the lifecycle observers that
 * watch them, so an observer can be found and shut down through its ad instance. register and
 * unregister key on the reference the observer returns. disposeFor clears every observer whose ad
 * matches, while detachFor releases only the first match.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdLifecycleObserver
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object AdLifecycleObserverRegistry {

    /**
     * WeakReference does not override equals, so keys match by identity; unregister removes an
     * entry only when getAdRef returns the same reference object that register stored.
     */
    private val observerMap = ConcurrentHashMap<WeakReference<Any>, AdLifecycleObserver>()

    fun register(observer: AdLifecycleObserver) {
        observer.getAdRef()?.let {
            observerMap[it] = observer
        }
    }

    fun unregister(observer: AdLifecycleObserver) {
        observer.getAdRef()?.let {
            observerMap.remove(it)
        }
    }


    fun disposeFor(adView: Any?) {
        adView?.let {
            val it = observerMap.keys.iterator()
            while (it.hasNext()) {
                val key = it.next()
                // Identity comparison; keys whose ad has been garbage-collected return null here
                // and never match.
                if (key.get() === adView) {
                    val adLifecycleObserver = observerMap[key]
                    adLifecycleObserver?.clear()
                    // Removing through the key-set iterator deletes the whole entry, observer
                    // included.
                    it.remove()
                }
            }
        }
    }

    fun detachFor(adView: Any) {
        observerMap.keys.forEach { key ->
            val adRef = key.get() ?: return@forEach
            if (adRef === adView) {
                val adLifecycleObserver = observerMap[key]
                adLifecycleObserver?.release()
                observerMap.remove(key)
                // Leaves the whole function after the first match, so a call releases at most one
                // observer.
                return
            }
        }
    }
}
