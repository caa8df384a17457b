/*
 * Verifies an AppLovin MAX native ad as a NATIVE-format BaseAdVerifier. prepareAd builds an AdInfo
 * from the ad's creative id, ad unit id and credentials, then asks AdapterFactory for a wrapper.
 * When one comes back, its data and wrapper become the inherited responseParser and
 * adDataProvider; when none does, both keep their previous values. buildResultHolder pairs the ad
 * unit id with the SDK of adDataProvider.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.AHListener
import com.applovin.mediation.MaxAd
import org.json.JSONObject

internal class MaxNativeAdChecker(
    nativeAdToCheck: MaxAd,
    eventsBridge: AdVerificationReporter,
    publisherEventsBridge: AHListener?
) : BaseAdVerifier<MaxAd>(
    nativeAdToCheck,
    AdFormat.NATIVE,
    eventsBridge,
    publisherEventsBridge
) {

    override fun getAd(): Any? {
        return null
    }

    override fun prepareAd(nativeAd: MaxAd) {
        val sdk = AdSdk.MAX
        val adInfo = AdInfo(sdk, nativeAd)
        adInfo.config = nativeAd.creativeId
        adInfo.mediationId = nativeAd.adUnitId
        adInfo.bundle = AppLovinAdHelper.getCredentials(nativeAd)
        AdapterFactory.createNativeAdWrapper(
            sdk,
            adInfo.hasResponseId(),
            AppLovinAdHelper.getAdapterClassName(nativeAd),
            adInfo,
            nativeAd
        )?.let { wrapper ->
            responseParser = wrapper.data
            adDataProvider = wrapper.wrapper
        }
    }

    override fun buildResultHolder(nativeAd: MaxAd, extractedData: JSONObject?): AdRequestData {
        return AdRequestData(nativeAd.adUnitId, adDataProvider.adSdk)
    }
}
