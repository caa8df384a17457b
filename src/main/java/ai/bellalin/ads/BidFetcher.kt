/*
 * Fetches one bid per call. After checking that no fetch is running and that the SDK is ready and
 * enabled, fetchBid builds an ad request from the ad unit, size, encoded extras and configs. It
 * runs the request on an IO coroutine and turns the reply into a BidResponse, which is handed to
 * the listener on the main thread. cancelBidFetch drops the current listener and cancels the job;
 * destroy cancels the whole scope, after which a launched fetch never runs its body.
 */
package ai.bellalin.ads

import ai.bellalin.ads.core.protocol.BellalinWrapAdResponse
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.configs.WrapConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.AdExtrasEncoder
import ai.bellalin.core.AdFetcher
import ai.bellalin.core.AdRequestException
import ai.bellalin.core.ConfigType
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.LogConfig
import ai.bellalin.sdk.BidResponse
import ai.bellalin.sdk.BellalinBidFetchListener
import ai.bellalin.wrap.WebChromeClientWrapper
import ai.bellalin.wrap.WrapAdFetcher
import ai.bellalin.wrap.WrapConfigProvider
import ai.bellalin.wrap.WrapLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BidFetcher(
    val adUnitId: String
) {

    private var listener: BellalinBidFetchListener? = null
    private var bidResponse: BidResponse? = null
    private var fetchJob: Job? = null
    open var mAdSize: AdSize? = null
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Encoded into each request at launch time, so changes apply to the next fetch.
     */
    var mAdExtras: HashMap<String, String> = HashMap()

    fun cancelBidFetch() {
        listener = null
        fetchJob?.cancel()
    }

    open fun destroy() {
        listener = null
        scope.cancel()
    }

    open fun fetchBid(bidFetchListener: BellalinBidFetchListener) {
        // A job that has been cancelled but has not yet completed still counts as in progress, so
        // a fetch right after cancelBidFetch may be dropped.
        if (fetchJob != null && (fetchJob!!.isActive || (fetchJob!!.isCancelled && !fetchJob!!.isCompleted))) {
            LogConfig.log(
                1,
                "[Bellalin]",
                "A bid Request is already in progress. Please wait for the bid to be returned before requesting for another bid."
            )
            return
        }

        // The listener is stored before the readiness checks so that their errors reach this
        // caller.
        listener = bidFetchListener
        // If SDK is not initialized, send error and return
        if (!WrapLifecycle.isSdkReady()) {
            listener?.onBidFetchCompleted(
                Error(BellalinAdRequestStatus.SdkNotInitialized.message),
                null
            )
            return
        }
        if (
            (WrapConfigProvider.getConfig(ConfigType.TYPE_ROOT) as RootConfig
                ).disableSDK()) {
            listener?.onBidFetchCompleted(
                Error(BellalinAdRequestStatus.MonetizationDisabled.message),
                null
            )
            return
        }
        val wrapConfig = (WrapConfigProvider.getConfig(ConfigType.TYPE_WRAP_CONFIG) as WrapConfig)
        val signalsConfig =
            (WrapConfigProvider.getConfig(ConfigType.TYPE_SIGNALS) as SignalsConfig)
        val rootConfig = (WrapConfigProvider.getConfig(ConfigType.TYPE_ROOT) as RootConfig)
        // Requires the bid section and its timeout to be set; a null value throws
        // NullPointerException before any job is launched.
        val bidTimeout = wrapConfig.getBid?.timeout!!
        fetchJob = scope.launch {
            try {
                val wrapFetcher: AdFetcher = WrapAdFetcher()
                val response = wrapFetcher.fetchAd(
                    AdRequest(
                        adUnitId,
                        mAdSize,
                        AdExtrasEncoder.encode(mAdExtras),
                        WebChromeClientWrapper.getSessionId(),
                        signalsConfig,
                        rootConfig
                    ),
                    bidTimeout
                )
                // If the job was cancelled while the request ran, this throws, and the result is
                // neither stored nor delivered.
                ensureActive()
                bidResponse = if (response == null) {
                    BidResponse(
                        bidInfo = null,
                        errorMessage = BellalinAdRequestStatus.InternalError.message
                    )
                } else {
                    val jsonConverter = JsonConverter<BellalinWrapAdResponse>()
                    val jsonResponse = jsonConverter.toJson(response)
                    BidResponse(bidInfo = jsonResponse, errorMessage = null)
                }
            } catch (exception: AdRequestException) {
                // Only AdRequestException is turned into an error result; any other exception
                // escapes the coroutine and the listener is not called.
                bidResponse =
                    BidResponse(bidInfo = null, errorMessage = exception.status.message)
            }

            withContext(Dispatchers.Main) {
                // The listener is read here on the main thread, so one cleared by cancelBidFetch
                // or destroy in the meantime receives nothing.
                listener?.onBidFetchCompleted(
                    bidResponse?.errorMessage?.let { Error(it) },

                    bidResponse?.bidInfo
                )
            }
        }
    }
}
