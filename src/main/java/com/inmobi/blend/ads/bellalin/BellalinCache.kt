package com.inmobi.blend.ads.bellalin

/**
 * 10 * 60 * 1000 = 600000 ms. This is computed as an Int and then widened, and it stays far below
 * the Int limit.
 */
private const val DEFAULT_KEEP_ALIVE_TIME_MILLIS = (10 * 60 * 1000).toLong() // 10 minutes

/**
 * A cache where several entries can share one slot id. get consumes the entry it finds, so a
 * cached value is handed out at most once.
 */
interface BellalinCache<T> {

    /**
     * Returns true if the app is in the foreground, false otherwise.
     *
     * @return true if the app is in the foreground, false otherwise
     */
    fun isAppOnForeground(): Boolean

    /**
     * Returns true if the screen is currently on, otherwise false.
     *
     * @return true if the screen is on, otherwise false
     */
    fun isScreenOn(): Boolean

    /**
     * Sets the value with the specified identifier in the cache, with an optional keep-alive time.
     *
     * @param slotId The identifier to associate with the value.
     * @param value The value to be stored in the cache.
     * @param keepAliveInMillis The duration for which the value should be kept alive in the cache, in milliseconds. If not provided,
     *                          a default value of DEFAULT_KEEP_ALIVE_TIME_MILLIS will be used.
     */
    fun set(slotId: String, value: T, keepAliveInMillis: Long = DEFAULT_KEEP_ALIVE_TIME_MILLIS)

    /**
     * Returns the value associated with the specified identifier, or null if not found.
     * The entry found is removed from the cache; its value is returned only if it is still alive, otherwise null is returned.
     *
     * @param slotId The identifier for the value to retrieve.
     * @return The value associated with the specified identifier, or null if not found.
     */
    fun get(slotId: String): T?

    /**
     * Returns the number of entries in the cache for the specified identifier.
     *
     * @param slotId The identifier for which to retrieve the cache size.
     * @return The number of entries in the cache for the specified identifier.
     */
    fun cacheSize(slotId: String): Int

    /**
     * Removes the entry with the given [cacheKey] from the cache.
     *
     * @param cacheKey the key of the entry to remove
     */
    fun removeKey(cacheKey: String)

    /**
     * Updates the cache for all ad types if the necessary conditions have been met.
     */
    fun updateCacheForAllAdType()

    /**
     * Initiates the refetch of a BellalinBid for the given ad type if required.
     * This function is responsible for determining if the caller is eligible for refetch.
     * @param slotId The slotId of the ad unit.
     */
    fun updateCacheIfRequired(slotId: String)

    /**
     * Purges all cache entries that are not alive.
     */
    fun purgeCache()

    /**
     * Shuts down the cache and releases all its resources.
     * This method should be called when the cache is no longer needed.
     * After this method has been called, the cache instance is left in an unusable state.
     */
    fun shutdown()
}
