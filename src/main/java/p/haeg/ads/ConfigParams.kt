/*
 * Holds the cache file name, download endpoint and storage keys for one config service.
 */
package p.haeg.ads

class ConfigParams(
    val fileNameToCache: String,
    val configEndPoint: RetryableAdRequest<Any>,
    val lastCachingTimePrefKey: String,
    val existencePrefKey: String
)
