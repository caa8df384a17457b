/*
 * Keeps the downloaded wrapper script as a string, storing the raw body unchanged and reading it
 * back from the cached file.
 */
package p.haeg.ads

import java.util.concurrent.atomic.AtomicBoolean

class WrapperConfig : BaseConfigService(
    ConfigParams(
        "wrapper.js",
        GeoedgeSdkLoader(null, Any::class.java, null),
        "sdk_w_last_update",
        "ge_sdk_w_exist"
    )
) {
    var wrapperContent: String? = null
    /**
     * This flag is private and only cleared by reset, so ConfigSyncManager starts this service's
     * fetch at most once per instance.
     */
    private val refreshNeeded = AtomicBoolean(true)

    override fun isReady(): Boolean {
        return refreshNeeded.get()
    }

    override fun reset() {
        refreshNeeded.set(false)
    }

    override fun hasContent(): Boolean {
        return !wrapperContent.isNullOrEmpty()
    }

    override fun isCacheExpired(): Boolean {
        val expirationTime = SdkStorage.get().getLong("sdk_w_last_update", 0L)
        val delayPeriod =
            SdkManager.sdkConfigHolder.getLong("w_delay_time", 259200000L)
        val currentTime = System.currentTimeMillis()
        // Returns true while less than the delay, 259200000 ms or 72 hours by default, has passed
        // since the last update time stored under the lastCachingTimePrefKey key.
        return currentTime - expirationTime < delayPeriod
    }

    override fun loadFromCache() {
        wrapperContent =
            SdkStorage.get().readFile("wrapper.js")
    }

    override fun onConfigLoaded() {
        // no logic to handle
    }

    override fun onConfigLoadFailed() {
        // no logic to handle
    }

    override fun parseRawData(rawData: String): String {
        return rawData
    }

    override fun getTimeout(): Long {
        // Zero keeps this service out of the sync loop's delay choice.
        return 0L
    }
}
