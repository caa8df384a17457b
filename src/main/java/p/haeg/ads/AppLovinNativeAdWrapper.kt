/*
 * Adapts an AppLovin native ad to the ExtendedAdAdapter interface. The constructor builds a
 * NativeAdLoader from the AppLovin native adapter config, the mediator's SDK and its
 * "placement_id" extra. load hands ad objects to that loader, and the creative and impression ids
 * come back from it. Other properties are read from the wrapped object only when it is a MaxAd,
 * with empty or null defaults otherwise. reset drops the reference, the extra data and the loader,
 * after which the loader-backed getters return empty or null.
 */
package p.haeg.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.applovin.mediation.MaxAd
import java.lang.ref.WeakReference

class AppLovinNativeAdWrapper(adView: Any, mediatorExtraData: AdInfo) :
    ExtendedAdAdapter {
    /**
     * Held weakly, so once the ad is collected every MaxAd-based getter falls back to its default.
     */
    private var adViewRef: WeakReference<Any?>? = WeakReference(adView)
    private var nativeAdHandler: NativeAdLoader? = null
    private val mediatorExtraData: AdInfo = mediatorExtraData


    init {
        nativeAdHandler = NativeAdLoader(createAdapter(), mediatorExtraData.sdk,
            AdFormat.NATIVE, mediatorExtraData.getStringExtra("placement_id")
        )
    }

    override fun load(adObject: Any?) {
        // Passed on as a new weak reference, so the loader does not keep the ad object alive.
        nativeAdHandler?.loadAd(WeakReference(adObject))
    }

    override fun getCreativeId(ad: Any): String {
        return nativeAdHandler?.adId ?: ""
    }

    override fun getAdPayload(): AdPayload<*>? {
        return nativeAdHandler
    }

    override fun getSdk(): AdSdk {
        return AdSdk.APPLOVIN
    }

    override fun getContent(): String? {
        return null
    }

    override fun getTemplateType(): AdTemplateType? {
        return AdTemplateType.NATIVE_AD
    }

    override fun getImpressionId(): String? {
        return this.nativeAdHandler?.eventId
    }

    override fun markStarted() {
    }

    override fun getAdUnitId(): String {
        val maxAd = getMaxAd()
        return maxAd?.adUnitId ?: ""
    }

    override fun getPrice(): Double? {
        val maxAd = getMaxAd()
        return maxAd?.waterfall?.latencyMillis?.toDouble()
    }

    override fun getMediationId(): String? {
        return null
    }

    override fun getResponseId(): String? {
        return mediatorExtraData.responseId
    }

    override fun getBannerSize(): BannerSize {
        return getMaxAd()?.size?.run {
            BannerSize(height, width)
        } ?: BannerSize(AdFormat.NATIVE)
    }

    override fun getView(): View? {
        return getMaxAd()?.nativeAd?.mediaView
    }

    /**
     * getSdk always reports APPLOVIN, but this reports the SDK carried in the mediator data.
     */
    override fun getAdSdk(): AdSdk {
        return this.mediatorExtraData.sdk
    }

    private fun getMaxAd(): MaxAd? {
        val adView = adViewRef?.get()
        if (adView is MaxAd) {
            return adView
        }
        return null
    }

    private fun createAdapter(): AdNetworkConfig {
        // The cast throws if the manager returns null or a different config type.
        return AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.NATIVE) as AdNetworkConfig
    }

    override fun getViewGroup(): ViewGroup? {
        return null
    }

    override fun setActivity(activity: Activity?) {
    }

    /**
     * Clears the weak reference before dropping it, then clears the extra data and the loader;
     * pause only calls release on the loader and keeps both references.
     */
    override fun reset() {
        adViewRef?.clear()
        adViewRef = null
        mediatorExtraData.clearData()
        nativeAdHandler?.clear()
        nativeAdHandler = null
    }

    override fun pause() {
        nativeAdHandler?.release()
    }
}
