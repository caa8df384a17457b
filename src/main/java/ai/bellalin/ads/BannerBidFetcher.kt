/*
 * Keeps a banner ad unit's bids refreshing. Once the SDK is ready, fetchBid starts a coroutine on
 * the main thread that calls the base class fetch, waits the configured interval and repeats. Each
 * result goes to the listener that started the cycle. The fetcher also tracks app foreground
 * changes: it stops the cycle and any in-flight fetch in the background, and starts a new cycle on
 * return. destroy cancels both coroutine scopes and unregisters from app state changes.
 */
package ai.bellalin.ads

import ai.bellalin.common.core.configs.WrapConfig
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.AppLifecycle
import ai.bellalin.core.ConfigType
import ai.bellalin.core.LogConfig
import ai.bellalin.sdk.BellalinBidFetchListener
import ai.bellalin.wrap.WrapConfigProvider
import ai.bellalin.wrap.WrapLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class BannerBidFetcher(
    adUnitId: String,
    adSize: AdSize,
) : BidFetcher(adUnitId),
    AppLifecycle.AppStateListener {
    /**
     * Set by onForegroundChanged; when true, the refresh loop ends after its current wait.
     */
    private var inBackground = false
    private var bidListener: BellalinBidFetchListener? = null
    private var refreshJob: Job? = null
    private var refreshEnabled: Boolean
    private var refreshInterval: Int
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    init {
        this.mAdSize = adSize
        // wrapConfig has no backing field, so reading it here in init works even though it is
        // declared below.
        refreshEnabled = wrapConfig.isRefreshEnabled(adUnitId)
        refreshInterval = wrapConfig.getRefreshInterval(adUnitId)
    }

    private val wrapConfig: WrapConfig
        get() = WrapConfigProvider.getConfig(ConfigType.TYPE_WRAP_CONFIG) as WrapConfig

    private fun startRefresh() {
        refreshJob =
            scope.launch {
                // The loop condition is checked only after a fetch and a wait, so at least one
                // fetch runs even when refresh is disabled.
                do {
                    ensureActive()
                    super.fetchBid(
                        object : BellalinBidFetchListener {
                            override fun onBidFetchCompleted(
                                error: Error?,
                                bidInfo: JSONObject?,
                            ) {
                                bidListener?.onBidFetchCompleted(error, bidInfo)
                            }
                        },
                    )
                    // The interval is passed to delay, so it is in milliseconds; a zero or
                    // negative value means no wait between fetches.
                    delay(refreshInterval.toLong())
                } while (!(WrapConfig.disableRefresh ||
                        !refreshEnabled ||
                        inBackground)
                )
            }
    }

    override fun destroy() {
        super.destroy()
        if (AppContextHolder.appContext != null) {
            AppLifecycle.removeAppStateListener(this)
        }
        bidListener = null
        scope.cancel()
        refreshJob = null
    }

    override fun fetchBid(bidFetchListener: BellalinBidFetchListener) {
        if (!WrapLifecycle.isSdkReady()) {
            bidFetchListener.onBidFetchCompleted(
                Error(BellalinAdRequestStatus.SdkNotInitialized.message),
                null,
            )
            return
        }
        AppLifecycle.addAppStateListener(AppContextHolder.appContext, this)
        refreshEnabled = wrapConfig.isRefreshEnabled(adUnitId)
        refreshInterval = wrapConfig.getRefreshInterval(adUnitId)
        // A new cycle starts only when there is no job or the old one has ended. A job that was
        // cancelled but has not yet finished counts as still running, so the request is dropped
        // and the new listener is not kept.
        if (refreshJob == null || (!refreshJob!!.isActive && (!refreshJob!!.isCancelled || refreshJob!!.isCompleted))) {
            bidListener = bidFetchListener
            startRefresh()
        } else {
            LogConfig.log(
                1,
                "[Bellalin]",
                "A bid Request refresh is already in progress. " +
                    "new bid request on the same instance will be dropped while " +
                    "refresh in progress",
            )
        }
    }

    override fun onForegroundChanged(isAppInForeground: Boolean) {
        if (isAppInForeground) {
            inBackground = false
            startRefresh()
        } else {
            inBackground = true
            // Cancelling the refresh job does not stop a fetch already launched on the base class
            // scope, so cancelBidFetch is needed too; it also clears the base listener, so that
            // fetch reports nothing.
            refreshJob?.cancel()
            cancelBidFetch()
        }
    }
}
