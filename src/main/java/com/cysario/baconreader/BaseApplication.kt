/*
 * Application class that builds its Dagger component lazily, on the first call to
 * androidInjector() or to either inject() overload for the Blend ad views. injectIfNecessary()
 * guards that setup with double-checked locking on the application instance, so concurrent first
 * callers build the component only once. initApplicationComponents() builds the component, injects
 * this application's fields, and only then, if AdHelper allows ads, starts the Blend ads SDK with
 * the computed ad width and banner height and initialises CBRElririoSDK.
 */
package com.cysario.baconreader

import androidx.multidex.MultiDexApplication

import com.inmobi.blend.ads.BlendAdsSdk
import com.inmobi.blend.ads.di.BlendAdsComponent
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal
import com.cysario.baconreader.ads.baconads.AdHelper
import com.cysario.baconreader.dagger.BaconReaderAdsModule
import com.cysario.baconreader.dagger.BaconReaderApplicationComponent
import com.cysario.baconreader.dagger.DaggerBaconReaderApplicationComponent
import com.cysario.baconreader.elririo.CBRElririoSDK
import com.cysario.baconreader.utils.Utils

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector

import javax.inject.Inject

open class BaseApplication : MultiDexApplication(), HasAndroidInjector, BlendAdsComponent {

    @Inject
    lateinit var appDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    @JvmField
    @Inject
    var blendAdsSdk: BlendAdsSdk? = null

    private var daggerAppComponent: BaconReaderApplicationComponent? = null

    override fun inject(adView: BlendNativeBannerAdView) {
        injectIfNecessary()
        daggerAppComponent?.inject(adView)
    }

    override fun inject(adView: BlendNativeBannerAdViewInternal) {
        injectIfNecessary()
        daggerAppComponent?.inject(adView)
    }

    override fun androidInjector(): AndroidInjector<Any> {
        injectIfNecessary()
        return appDispatchingAndroidInjector
    }

    fun injectIfNecessary() {
        // The first check skips the lock once injection has happened; the second, inside the lock,
        // stops a thread that waited on the lock from building the component again after another
        // thread finished.
        if (::appDispatchingAndroidInjector.isInitialized.not()) {

            synchronized(this) {
                if (::appDispatchingAndroidInjector.isInitialized.not()) {

                    initApplicationComponents()

                    // Fails fast with a clear message if the component's inject(this) did not set
                    // this field, instead of returning an uninitialised lateinit later.
                    if (::appDispatchingAndroidInjector.isInitialized.not()) {
                        throw IllegalStateException(
                            "The AndroidInjector returned from applicationInjector() did not inject the " + "DaggerApplication"
                        )
                    }
                }
            }
        }
    }

    private fun initApplicationComponents() {
        daggerAppComponent = DaggerBaconReaderApplicationComponent.builder()
            .baconReaderAdsModule(BaconReaderAdsModule(this))
            .build()
        // This fills the @Inject fields; blendAdsSdk is still null before this call, so moving the
        // ads setup above it would silently skip init through the safe call.
        daggerAppComponent?.inject(this)
        if (AdHelper.showAds(this)) {
            blendAdsSdk?.init(
                this, Utils.getAdWidth(this, null),
                applicationContext.resources.getDimensionPixelSize(com.cysario.baconreader.R.dimen.ad_banner_height)
            )

            CBRElririoSDK.initialise(this)
        }
    }
}
