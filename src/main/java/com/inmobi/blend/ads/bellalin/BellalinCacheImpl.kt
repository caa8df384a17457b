package com.inmobi.blend.ads.bellalin

import android.content.Context
import android.os.SystemClock
import com.inmobi.blend.ads.amazon.A9Bid
import com.inmobi.blend.ads.utils.Diagnostics
import com.inmobi.blend.ads.utils.Utils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val TAG = "BellalinCache"
/**
 * Cache keys have the form "<slotId>:<insert time in ms>", for example "banner:12345". Lookups by
 * slot id use prefix matching.
 */
private const val KEY_DELIMETER = ":"
private const val DEFAULT_AUTO_REFRESH_CACHE = 24
private const val DEFAULT_KEEP_ALIVE_TIME_MILLIS = 10 * 60 * 1000

class BellalinCacheImpl<T>(
    private val context: Context,
    private val autoRefreshInSeconds: Int = DEFAULT_AUTO_REFRESH_CACHE,
    private val adLimitMap: Map<String, Int>? = null,
    private val slotIds: Set<String>? = null,
    private val makeRequest: (slotId: String) -> Unit
) : BellalinCache<T> {


    private val cache: ConcurrentHashMap<String, A9Bid<T>> = ConcurrentHashMap()

    private val purgeAndUpdateRunnable = Runnable { updateCacheForAllAdType() }
    /**
     * Elapsed realtime of the previous scheduled run. It is used only to log the interval between
     * runs.
     */
    private var executionTime = SystemClock.elapsedRealtime()
    private val cacheValidatorService = Executors.newSingleThreadScheduledExecutor()

    init {
        // The first run starts at once (delay 0), then repeats every autoRefreshInSeconds (24 by
        // default). A period of zero or less makes scheduleAtFixedRate throw, so construction
        // fails.
        cacheValidatorService.scheduleAtFixedRate(
            purgeAndUpdateRunnable, 0L, autoRefreshInSeconds.toLong(), TimeUnit.SECONDS
        )
    }

    override fun isAppOnForeground() = Utils.isAppOnForeground(context)

    override fun isScreenOn() = Utils.isScreenOn(context)

    /**
     * Sets the value with the specified identifier in the cache, with an optional keep-alive time.
     *
     * @param slotId The identifier to associate with the value.
     * @param value The value to be stored in the cache.
     * @param keepAliveInMillis The duration for which the value should be kept alive in the cache, in milliseconds. If not provided,
     *                          a default value of DEFAULT_KEEP_ALIVE_TIME_MILLIS will be used.
     */
    override fun set(slotId: String, value: T, keepAliveInMillis: Long) {
        // A negative keep-alive is ignored and nothing is stored.
        if (keepAliveInMillis < 0) return
        val currentTime = System.currentTimeMillis()
        // Two sets for one slot within the same millisecond produce the same key, so the later
        // value replaces the earlier one.
        val cacheKey = "$slotId$KEY_DELIMETER$currentTime"
        val bellalinBid = A9Bid(value, currentTime, keepAliveInMillis, slotId)
        cache[cacheKey] = bellalinBid
        Diagnostics.d(TAG, "set key=$slotId, cacheSize=${cache.size}")
    }


    /**
     * Returns the value associated with the specified identifier, or null if not found.
     * The entry found is removed from the cache; its value is returned only if it is still alive, otherwise null is returned.
     *
     * @param slotId The identifier for the value to retrieve.
     * @return The value associated with the specified identifier, or null if not found.
     */
    override fun get(slotId: String): T? {
        // ConcurrentHashMap iteration order is unspecified, so any entry for this slot may be
        // picked, not necessarily the oldest.
        val cacheKey: String = cache.keys.firstOrNull { key -> key.startsWith("$slotId$KEY_DELIMETER") } ?: return null
        val a9Bid = cache[cacheKey]
        a9Bid?.let {
            // The entry is removed even when expired, so a stale entry is consumed by this call
            // and null is returned.
            removeKey(cacheKey)
        }
        val result = a9Bid != null && a9Bid.isAlive(System.currentTimeMillis())
        Diagnostics.d(TAG, "BellalinCache.get key=$slotId, cacheKey=$cacheKey, result=$a9Bid, cacheSize=${cacheSize(slotId)}")
        return if (result) a9Bid?.value else null
    }

    /**
     * Returns the number of entries in the cache for the specified identifier.
     *
     * @param slotId The identifier for which to retrieve the cache size.
     * @return The number of entries in the cache for the specified identifier.
     */
    override fun cacheSize(slotId: String): Int {
        val filteredKeys = cache.keys.filter { it.startsWith("$slotId$KEY_DELIMETER") }
        return filteredKeys.size
    }

    /**
     * Removes the entry with the given [cacheKey] from the cache.
     *
     * @param cacheKey the key of the entry to remove
     */
    override fun removeKey(cacheKey: String) {
        cache.remove(cacheKey)
    }

    /**
     * Initiates the refetch of a BellalinBid for the given ad type if required.
     * This function is responsible for determining if the caller is eligible for refetch.
     * @param slotId The slotId of the ad unit.
     */
    override fun updateCacheIfRequired(slotId: String) {
        if (!isAppOnForeground() || !isScreenOn()) return

        // Only the text before the first ':' is used, so a plain slot id and a full cache key
        // select the same ad type.
        val adType = slotId.split(Regex(KEY_DELIMETER)).firstOrNull() ?: return
        // Ad types with no limit entry are never refilled.
        adLimitMap?.get(adType)?.let { adLimit ->
            val cacheSize = cacheSize(adType)
            // At most one request is made per call, so reaching adLimit takes repeated runs.
            if (cacheSize < adLimit) {
                makeRequest(adType)
            }
        }
    }

    /**
     * Updates the cache for all ad types if the necessary conditions have been met.
     */
    override fun updateCacheForAllAdType() {
        // Nothing is purged or requested in the background or with the screen off. Expired entries
        // stay until a run passes this check.
        if (!isAppOnForeground() || !isScreenOn()) return
        purgeCache()
        val now = SystemClock.elapsedRealtime()
        Diagnostics.d(TAG, "BellalinCache Scheduler running after: ${(now - executionTime) / 1000} seconds")
        executionTime = now
        // With no slotIds configured, a run only purges.
        val slotIds = slotIds ?: return
        slotIds.forEach { adType ->
            updateCacheIfRequired(adType)
        }
    }

    /**
     * Purges all cache entries that are not alive.
     */
    override fun purgeCache() {
        // ConcurrentHashMap iterators are weakly consistent, so removing entries during this loop
        // does not throw.
        val iterator = cache.entries.iterator()
        val now = System.currentTimeMillis()
        while (iterator.hasNext()) {
            val map = iterator.next()
            val key = map.key
            val bellalinBid = map.value
            if (!bellalinBid.isAlive(now)) {
                // For example, a bid stored 90000 ms ago is logged as 90 seconds.
                val sinceTimeInSeconds = (now - bellalinBid.time) / 1000
                removeKey(key)
                Diagnostics.d(TAG, "Purging Bellalin Bid: $key after $sinceTimeInSeconds seconds")
            }
        }
    }

    /**
     * Shuts down the cache and releases all its resources.
     * This method should be called when the cache is no longer needed.
     * After this method has been called, the cache instance is left in an unusable state.
     */
    override fun shutdown() {
        cache.clear()
        // Further periodic runs are cancelled, but a run already in progress may still complete.
        cacheValidatorService.shutdown()
    }
}
