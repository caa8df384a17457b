/*
 * Keeps per-ad-unit targeting key-values and event-logging settings for one network code, loads
 * them from cache during init and refreshes them from two network requests in fetch. Logged events
 * build up in memory until sendEventsData posts them and clears the batch. init must run first,
 * because the lateinit fields GAID, context, deviceInfo, cacheManager and customParams are only
 * set there. mutex guards the targeting keys, cache data and next fetch time. logEventMutex guards
 * the events config, the start-afresh flag, the event batch and customParams. Network work runs in
 * Dispatchers.IO coroutines, while the getters and setCustomParameters block the caller with
 * runBlocking.
 */
package com.elririo.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * networkCode is passed into every URL built here and into each data handler.
 */
class ElririoOptimization(val networkCode: String) {
    private lateinit var GAID: String
    /**
     * Epoch milliseconds compared with System.currentTimeMillis() in fetch; init and each
     * successful fetch overwrite it.
     */
    private var nextFetchRequestTimeInMs = 0L
    private lateinit var context: Context
    /**
     * Outer key is the ad unit; the inner map is what getCustomTargetingKeys returns for that
     * unit.
     */
    private var customTargetingKeys: HashMap<String, HashMap<String, String>> = HashMap()
    private var eventsConfig: HashMap<String, HashMap<String, Int>> = HashMap()
    private var cacheData: String = ""
    private lateinit var customParams: JSONObject
    private lateinit var cacheManager: CacheManager
    private lateinit var deviceInfo: JSONObject
    /**
     * The event batch; sendEventsData replaces it with an empty JSONObject after a send completes.
     */
    private var eventsData = JSONObject()
    private var startingAfresh = false
    private val mutex = Mutex()
    private val logEventMutex = Mutex()

    /**
     * Starts with an empty customParams. context must be assigned before get_device_info, and
     * cacheManager before initializeCacheData, which reads it.
     */
    fun init(context: Context, GAID: String) {
        this.GAID = GAID
        customParams = JSONObject()
        this.context = context
        deviceInfo = get_device_info(this.context)
        cacheManager = CacheManager(context)
        initializeCacheData()
    }

    /**
     * The given params become the customParams used by the logEvent overloads that take no
     * parameters of their own.
     */
    fun init(context: Context, GAID: String, params: JSONObject) {
        this.GAID = GAID
        this.customParams = params
        this.context = context
        deviceInfo = get_device_info(this.context)
        cacheManager = CacheManager(context)
        initializeCacheData()
    }

    /**
     * Returns at once. The URLs are built on the caller's thread from GAID and deviceInfo, so init
     * must have run, and the requests happen later in an IO coroutine.
     */
    fun fetch(adunits: List<String>) {
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val url = URLBuilder.build(
                Constants.requests.FETCH_SEGMENTS.toString(),
                this.networkCode,
                adunits,
                this.GAID,
                this.deviceInfo
            )

            val fetchMetaDataUrl = URLBuilder.buildMeta(
                Constants.requests.FETCH_SEGMENTS.toString(),
                this.networkCode,
            )

            scope.launch {
                try {
                // Skip the request until the stored next fetch time has passed
                var shouldFetch = false
                // Only this time check is locked. Two fetch calls that overlap can both pass
                // before either stores a new time, and then both send both requests.
                mutex.withLock {
                    if (System.currentTimeMillis() >= this@ElririoOptimization.nextFetchRequestTimeInMs) {
                        shouldFetch = true
                    }
                }

                if (!shouldFetch) {
                    return@launch
                }

                // Both requests finish before any field is written. If either throws, the inner
                // catch leaves every field unchanged, and the next fetch is allowed again right
                // away.
                val fetchMetaDataStr = fetchElririoData(fetchMetaDataUrl)
                val elririoMetaData = ElririoMetaDataHandler(
                    fetchMetaDataStr,
                    this@ElririoOptimization.cacheManager,
                    this@ElririoOptimization.networkCode
                )

                val upcomingFetchRequestTime = elririoMetaData.getNextFetchRequestTime()
                val upcomingStartingAfresh = elririoMetaData.getStartAfresh()


                val responseStr = fetchElririoData(url)

                val elririoDataHandler = ElririoDataHandler(
                    responseStr,
                    this@ElririoOptimization.cacheManager,
                    this@ElririoOptimization.networkCode
                )

                val responseKV = elririoDataHandler.getKeyValues()
                val responseEventsConfig = elririoDataHandler.getEventsConfig()
                val responseCacheData = elririoDataHandler.getCacheData()

                // The commit is split over two locks, so for a moment a reader can see the new
                // keys alongside the old eventsConfig.
                mutex.withLock {
                    this@ElririoOptimization.customTargetingKeys = responseKV
                    this@ElririoOptimization.nextFetchRequestTimeInMs = upcomingFetchRequestTime
                    this@ElririoOptimization.cacheData = responseCacheData
                }

                logEventMutex.withLock {
                    this@ElririoOptimization.eventsConfig = responseEventsConfig
                    this@ElririoOptimization.startingAfresh = upcomingStartingAfresh
                }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * With Dispatchers.Unconfined the coroutine starts on the caller's thread. When logEventMutex
     * is free, the event is recorded before logEvent returns; otherwise it is recorded once the
     * lock is released.
     */
    fun logEvent(adunit: String, event: String) {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        try {
            scope.launch {
                logEventMutex.withLock {
                    val gamparams = this@ElririoOptimization.customParams
                    val data = this@ElririoOptimization.eventsData
                    // shouldLog decides using eventsConfig and startingAfresh, which fetch updates
                    // under this same lock.
                    if(shouldLog(adunit, event, this@ElririoOptimization.eventsConfig, this@ElririoOptimization.startingAfresh)){
                        updateEventLogs(data, adunit, event, gamparams)
                    }
                    this@ElririoOptimization.eventsData = data
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The caller's customParameters are used for this event only, and the stored customParams
     * stays the same.
     */
    fun logEvent(adunit: String, event: String, customParameters: JSONObject) {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        try {
            scope.launch {
                logEventMutex.withLock {
                    val data = this@ElririoOptimization.eventsData
                    if(shouldLog(adunit, event, this@ElririoOptimization.eventsConfig, this@ElririoOptimization.startingAfresh)){
                        updateEventLogs(data, adunit, event, customParameters)
                    }
                    this@ElririoOptimization.eventsData = data
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The enum is converted with toString(), so this call records the same thing as the String
     * overload given that text.
     */
    fun logEvent(adunit: String, event: GAMEVENTS) {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        try {
            scope.launch {
                logEventMutex.withLock {
                    val gamparams = this@ElririoOptimization.customParams
                    val data = this@ElririoOptimization.eventsData
                    if(shouldLog(adunit, event.toString(), this@ElririoOptimization.eventsConfig, this@ElririoOptimization.startingAfresh)){
                        updateEventLogs(data, adunit, event.toString(), gamparams)
                    }
                    this@ElririoOptimization.eventsData = data
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Combines the enum name with per-call parameters, as the two overloads above each do.
     */
    fun logEvent(adunit: String, event: GAMEVENTS, customParameters: JSONObject) {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        try {
            scope.launch {
                logEventMutex.withLock {
                    val data = this@ElririoOptimization.eventsData
                    if(shouldLog(adunit, event.toString(), this@ElririoOptimization.eventsConfig, this@ElririoOptimization.startingAfresh)) {
                        updateEventLogs(data, adunit, event.toString(), customParameters)
                    }
                    this@ElririoOptimization.eventsData = data
                }
            }
        } catch (e: Exception) {
        }
    }


    @Throws(InterruptedException::class)
    fun getCustomTargetingKeys(adunit: String): Map<String, String> {
        // runBlocking is used only to take the lock. fetch and init assign a new map instead of
        // editing this one, so reading it after unlocking still gives one consistent snapshot.
        val keyValues: HashMap<String, HashMap<String, String>> = runBlocking {
            mutex.withLock {
                customTargetingKeys
            }
        }
        return try {
            // An ad unit with no entry, for example one left out of the last fetch, gets
            // Constants.defaultCustomTargetingKey.
            keyValues[adunit] ?: Constants.defaultCustomTargetingKey
        } catch (e: Exception) {
            Constants.defaultCustomTargetingKey
        }
    }

    /**
     * Builds the URL on the caller's thread, then sends the batch in an IO coroutine and returns
     * without waiting.
     */
    fun sendEventsData() {
        try {
            val eventsReqUrl = URLBuilder.build(
                Constants.requests.LOG_EVENT.toString(),
                this.networkCode,
                "adunit",
                this.GAID,
                "eventLog"
            )

            CoroutineScope(Dispatchers.IO).launch {
                try {
                logEventMutex.withLock {
                    val data = this@ElririoOptimization.eventsData
                    // The payload combines the batch with deviceInfo and the current customParams,
                    // the same as the public getEventsData.
                    val responseData = getEventsData(data, this@ElririoOptimization.deviceInfo, this@ElririoOptimization.customParams)

                    // The lock is held during the whole request, so events logged meanwhile wait
                    // for it and go into the new batch instead of being lost.
                    sendElririoData(
                        eventsReqUrl,
                        responseData
                    )
                    // The batch is cleared only when sendElririoData returns without throwing, so
                    // a failed send keeps the events for the next call.
                    this@ElririoOptimization.eventsData = JSONObject()
                }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Blocks the caller until logEventMutex is free, which includes waiting for any send in
     * progress.
     */
    fun setCustomParameters(params: JSONObject) {
        try {
            runBlocking {
                logEventMutex.withLock {
                    this@ElririoOptimization.customParams = params
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the same payload that sendEventsData would send, without sending it or clearing the
     * batch.
     */
    fun getEventsData(): JSONObject {
        return runBlocking {
            logEventMutex.withLock {
                getEventsData(eventsData, this@ElririoOptimization.deviceInfo, this@ElririoOptimization.customParams)
            }
        }
    }

    /**
     * Runs on the caller's thread during init. The cached values are committed with the same
     * two-lock split that fetch uses.
     */
    private fun initializeCacheData() {
        runBlocking {
            val elririoData = ElririoInitData(this@ElririoOptimization.cacheManager, this@ElririoOptimization.networkCode)
            val responseKV = elririoData.getKeyValues()
            val responseEventsConfig = elririoData.getEventsConfig()
            val responseFetchRequestTime = elririoData.getNextFetchRequestTime()
            val responseStartingAfresh = elririoData.getStartAfresh()
            val responseCacheData = elririoData.getCacheData()

            mutex.withLock {
                this@ElririoOptimization.customTargetingKeys = responseKV
                this@ElririoOptimization.nextFetchRequestTimeInMs = responseFetchRequestTime
                this@ElririoOptimization.cacheData = responseCacheData
            }

            logEventMutex.withLock {
                this@ElririoOptimization.startingAfresh = responseStartingAfresh
                this@ElririoOptimization.eventsConfig = responseEventsConfig
            }
        }
    }
}
