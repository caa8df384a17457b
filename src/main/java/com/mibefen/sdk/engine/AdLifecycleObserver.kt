/*
 * Removes an ad from MibeFen when the Android Lifecycle it was attached to is destroyed. The
 * companion's attach methods create an observer only when a lifecycle is given, and register it in
 * AdLifecycleObserverRegistry. The constructor subscribes the observer to that lifecycle. On
 * onDestroy, release unregisters the observer, removes the ad according to its format, then drops
 * both references and unsubscribes. The ad and the lifecycle are held only through WeakReference,
 * so the observer does not keep either one alive.
 */
package com.mibefen.sdk.engine

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import p.haeg.ads.AdLifecycleObserverRegistry
import p.haeg.ads.AdLogger

class AdLifecycleObserver(adFormat: AdFormat?, weakRefOfAd: WeakReference<Any>?,
                          weakRefOfLifecycle: WeakReference<Lifecycle>?
) : DefaultLifecycleObserver {
    private var adFormat: AdFormat? = null
    private var adRef: WeakReference<Any>? = null
    private var lifecycleRef: WeakReference<Lifecycle>? = null

    init {
        this.adFormat = adFormat
        this.adRef = weakRefOfAd
        this.lifecycleRef = weakRefOfLifecycle

        // If the lifecycle reference is null or already collected, nothing is subscribed and a
        // severe log is written. The object is still built, but it will never receive onDestroy.
        weakRefOfLifecycle?.get()?.apply {
            addObserver(this@AdLifecycleObserver)
            AdLogger.ignoreFlag("AdLifecycleObserver is observing Ad: format[$adFormat] Ad[${adRef?.get()}]", true)
        } ?: AdLogger.ignoreFlagSevere("Can not start observing ad: WeakRefOfAd[${this.adRef}] Ad[${adRef?.get()}]", true)
    }

    /**
     * removeAd must run before clear, because clear nulls adFormat and adRef, which removeAd needs
     * to find and remove the ad.
     */
    fun release() {
        AdLifecycleObserverRegistry.unregister(this)
        removeAd()
        clear()
    }

    fun clear() {
        adFormat = null
        adRef?.let {
            adRef?.clear()
            adRef = null
        }
        lifecycleRef?.let { lifecycleRef ->
            lifecycleRef.get()?.let {
                it.removeObserver(this)
            }
            lifecycleRef.clear()
            this@AdLifecycleObserver.lifecycleRef = null
        }
    }

    /**
     * Only BANNER, INTERSTITIAL and REWARDED ads are passed to MibeFen for removal. Any other
     * format, including null, is only logged. If the ad has already been collected, a severe log
     * is written instead.
     */
    fun removeAd() {
        adRef?.get()?.let {
            AdLogger.ignoreFlag("Removing ad by AdLifecycleObserver: format[$adFormat] Ad[$it]", true)
            when (adFormat) {
                AdFormat.BANNER ->
                    MibeFen.removeBannerView(it)
                AdFormat.INTERSTITIAL ->
                    MibeFen.removeInterstitial(it)
                AdFormat.REWARDED ->
                    MibeFen.removeRewardedAd(it)
                else ->
                    AdLogger.ignoreFlag("Something else [${adFormat}], can not remove native automatically", true)
            }
        } ?: AdLogger.ignoreFlagSevere("Can not removing ad: WeakRefOfAd[${adRef}] Ad[${adRef?.get()}]", true)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        release()
    }

    fun getAdRef(): WeakReference<Any>? = adRef

    companion object {
        fun attachBanner(ad: Any, lifecycle: Lifecycle?) {
            createObserver(AdFormat.BANNER, ad, lifecycle)?.let { adLifecycleObserver ->
                AdLifecycleObserverRegistry.register(adLifecycleObserver)
            }
        }

        fun attachInterstitial(ad: Any, lifecycle: Lifecycle?) {
            // Unlike attachBanner, this passes the ad to the registry's disposeFor before a new
            // observer is created and registered.
            AdLifecycleObserverRegistry.disposeFor(ad)
            createObserver(AdFormat.INTERSTITIAL, ad, lifecycle)?.let { adLifecycleObserver ->
                AdLifecycleObserverRegistry.register(adLifecycleObserver)
            }
        }

        fun attachRewarded(ad: Any, lifecycle: Lifecycle?) {
            AdLifecycleObserverRegistry.disposeFor(ad)
            createObserver(AdFormat.REWARDED, ad, lifecycle)?.let { adLifecycleObserver ->
                AdLifecycleObserverRegistry.register(adLifecycleObserver)
            }
        }

        /**
         * Returns null when no lifecycle is given, so the attach methods register nothing.
         */
        private fun createObserver(adFormat: AdFormat?, ad: Any, lifecycle: Lifecycle?) : AdLifecycleObserver? {
            return lifecycle?.let { AdLifecycleObserver(adFormat, WeakReference(ad), WeakReference(lifecycle)) }
        }
    }
}
