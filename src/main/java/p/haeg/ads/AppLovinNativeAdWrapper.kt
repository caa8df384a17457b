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
     * Held weakly so the wrapper does not keep the ad alive. clearAd clears and nulls it.
     */
    private var adViewRef: WeakReference<Any?>? = WeakReference(adView)
    private var nativeAdHandler: NativeAdLoader? = null
    private val mediatorExtraData: AdInfo = mediatorExtraData


    init {
        // The loader is built eagerly from the APPLOVIN native adapter and the "placement_id"
        // extra.
        nativeAdHandler = NativeAdLoader(createAdapter(), mediatorExtraData.mediatorSdk,
            AdFormat.NATIVE, mediatorExtraData.getStringExtra("placement_id")
        )
    }

    override fun attachAd(adObject: Any?) {
        nativeAdHandler?.loadAd(WeakReference(adObject))
    }

    override fun findAdId(ad: Any): String {
        return nativeAdHandler?.getAdId() ?: ""
    }

    override fun getPayloadHolder(): AdPayload<*>? {
        return nativeAdHandler
    }

    override fun getNetworkSdk(): AdSdk {
        return AdSdk.APPLOVIN
    }

    override fun getNetworkName(): String? {
        return null
    }

    override fun getTemplateType(): AdTemplateType? {
        return AdTemplateType.NATIVE_AD
    }

    override fun getEventId(): String? {
        return this.nativeAdHandler?.getEventId()
    }

    override fun onAdPause() {
    }

    override fun getAdUnitId(): String {
        val maxAd = getMaxAd()
        return maxAd?.adUnitId ?: ""
    }

    override fun getLatency(): Double? {
        val maxAd = getMaxAd()
        return maxAd?.waterfall?.latencyMillis?.toDouble()
    }

    override fun getAdapterVersion(): String? {
        return null
    }

    override fun getResponseId(): String? {
        return mediatorExtraData.responseId
    }

    override fun getSize(): BannerSize {
        // Falls back to a native-format size when there is no MaxAd or no size. Height is passed
        // before width.
        return getMaxAd()?.size?.run {
            BannerSize(height, width)
        } ?: BannerSize(AdFormat.NATIVE)
    }

    override fun getMediaView(): View? {
        return getMaxAd()?.nativeAd?.mediaView
    }

    override fun getMediatorSdk(): AdSdk {
        return this.mediatorExtraData.mediatorSdk
    }

    /**
     * Returns the wrapped object only while it is reachable and is a MaxAd. Callers then fall back
     * to empty strings, null or defaults.
     */
    private fun getMaxAd(): MaxAd? {
        val adView = adViewRef?.get()
        if (adView is MaxAd) {
            return adView
        }
        return null
    }

    private fun createAdapter(): AdNetworkConfig {
        return AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.NATIVE) as AdNetworkConfig
    }

    override fun getAdContainer(): ViewGroup? {
        return null
    }

    override fun onActivityAttached(activity: Activity?) {
    }

    /**
     * Afterwards the handler and reference are null, so later calls return null or defaults
     * instead of failing.
     */
    override fun clearAd() {
        adViewRef?.clear()
        adViewRef = null
        mediatorExtraData.clearData()
        nativeAdHandler?.clear()
        nativeAdHandler = null
    }

    override fun release() {
        // Unlike clearAd, this keeps the handler and the ad reference.
        nativeAdHandler?.release()
    }
}
