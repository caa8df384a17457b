/*
 * Wraps one ElririoOptimization instance in a singleton that is created only once an advertising
 * id is found, and then fetches targeting parameters for cached ad units. The advertising-id
 * lookup runs on the IO dispatcher, and setup finishes on the main thread. A main-looper Handler
 * re-posts a fetch every REFRESH_INTERVAL. That refresh loop is started and stopped according to
 * the activity stack size, and it also stops once an in-app purchase is flagged. Ad units must be
 * supplied through cacheAdUnits before a fetch does anything. Fetching, targeting lookups and
 * event calls do nothing while the instance is null, including after clean().
 */
package com.cysario.baconreader.elririo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.cysario.baconreader.ActivityStackSession
import com.cysario.baconreader.consents.ConsentUtils
import com.elririo.sdk.ElririoOptimization
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton class manages Elririo-Facade related methods
 */
object CBRElririoSDK {

  private var elririoOpt : ElririoOptimization? = null
  private var refreshHandler : Handler? = null
  private var isRefreshRequired : Boolean = true
  private var isInAppPurchased : Boolean = false

  /**
   * Set to true after the first fetch call that returns without throwing, and nothing here sets it
   * back to false, so later start or initialise calls skip their immediate fetch and rely on the
   * timer.
   */
  internal var isFetchAdUnitsParamRequested = false

  internal val adUnits = ArrayList<String>()
  internal const val NETWORK_CODE = "YOUR_NETWORK_CODE"
  /**
   * 1000 * 60 * 5 gives 300000 ms between fetches.
   */
  internal const val REFRESH_INTERVAL : Long = 1000 * 60 * 5 // 5 mins to refresh

  fun initialise(context : Context?) {
    // A null context or an existing instance makes the call return at once.
    if(context == null || elririoOpt != null) return

    try {
      refreshHandler = Handler(Looper.getMainLooper())

      val handler = object :
              AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
              CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
          // Clearing the instance after a coroutine failure lets a later initialise call try
          // again.
          elririoOpt = null
          Log.d("elririo", "CBRElririoSDK error coroutine while initialise(): ${exception?.localizedMessage ?: ""}")
        }
      }

      CoroutineScope(Dispatchers.Main + handler).launch{
        // Checked again because elririoOpt is only assigned after the advertising-id lookup, so a
        // second call made before then gets past the outer check.
        if(elririoOpt != null) {
          Log.d("elririo", "CBRElririoSDK already initialise()")
          return@launch
        }

        // The lookup runs on the IO dispatcher, and its result comes back to the main thread for
        // the setup below.
        val aid = withContext(Dispatchers.IO) {
          ConsentUtils.getAdvertisingId(context.applicationContext)
        }

        if (!TextUtils.isEmpty(aid)) {
          elririoOpt = ElririoOptimization(NETWORK_CODE)
          elririoOpt!!.init(context.applicationContext, aid)
          Log.d("elririo", "CBRElririoSDK successful initialise()")

          // Covers ad units that were cached before the advertising-id lookup finished.
          if (!isFetchAdUnitsParamRequested && elririoOpt != null && adUnits.isNotEmpty()) {
            Log.d("elririo", "CBRElririoSDK fetchAdUnitsParam @ initialisation")
            fetchAdUnitsParam()
          }
        }
        else Log.d("elririo", "CBRElririoSDK NO GAID to initialise()")
      }
    }
    catch (e : Exception) {
      Log.d("elririo", "CBRElririoSDK error while initialise(): ${e.localizedMessage}")
    }
  }

  fun clean() {
    // While elririoOpt is null, fetchAdUnitsParam() does nothing, so a running refresh loop keeps
    // posting without fetching.
    elririoOpt = null
    adUnits.clear()
  }

  /** Continuously calls elririo-sdk at the interval of REFRESH_INTERVAL for pulling
   *  updated targeting-parameters and keeping the client in sync
   */
  fun startRefreshAdUnitsParam() {
    isRefreshRequired = true
    // Acts only when exactly one activity is on the stack.
    if(ActivityStackSession.getStack().size == 1) {
      Log.d("elririo", "CBRElririoSDK startRefreshAdUnitsParam() when activity-stack == 1")
      if(!isFetchAdUnitsParamRequested) {
        if(elririoOpt != null && adUnits.isNotEmpty()) {
          Log.d("elririo", "CBRElririoSDK fetchAdUnitsParam @ startRefreshAdUnitsParam")
          fetchAdUnitsParam()
        }
        else Log.d("elririo", "CBRElririoSDK startRefreshAdUnitsParam() unable to fetch as sdk-not-initialized")
      }
      // Removing pending posts before scheduling again keeps one refresh chain, because otherwise
      // each start would add another loop.
      refreshHandler?.removeCallbacksAndMessages(null)
      refreshAdUnitsParam()
    }
  }
  fun stopRefreshAdUnitsParam() {
    // Refreshing stops only once the stack is empty.
    if(ActivityStackSession.getStack().size == 0) {
      isRefreshRequired = false
      refreshHandler?.removeCallbacksAndMessages(null)
      Log.d("elririo", "CBRElririoSDK stopRefreshAdUnitsParam() when activity-stack == 0")
    }
  }
  private fun refreshAdUnitsParam() {
    if(!isInAppPurchased && isRefreshRequired) {
      // Each posted run fetches and then reschedules itself, so the chain ends at the first
      // reschedule where a purchase is flagged or refresh is no longer required.
      refreshHandler?.postDelayed({
        Log.d("elririo", "CBRElririoSDK refreshAdUnitsParam() initiated from Handler post-delay")
        fetchAdUnitsParam()
        refreshAdUnitsParam()
      }, REFRESH_INTERVAL)
    }
    else {
      if(isInAppPurchased) Log.d("elririo", "CBRElririoSDK NO refresh as user isInAppPurchase")
    }
  }

  /**
   * Setting this to true does not remove a post that is already queued, so one more fetch still
   * runs before the chain ends.
   */
  fun setInAppPurchased(isPurchased : Boolean) {
    isInAppPurchased = isPurchased
  }

  /** Replaces the cached ad-unit codes with the given non-empty list */
  fun cacheAdUnits(tempAdUnits: List<String>?) {
    // A null or empty list leaves the current cache unchanged.
    if(tempAdUnits?.isNotEmpty() == true) {
      if(adUnits.isNotEmpty()) {
        adUnits.clear()
      }
      adUnits.addAll(tempAdUnits)
    }
  }

  fun fetchAdUnitsParam() {
    Log.d("elririo", "CBRElririoSDK fetchAdUnitsParam()")

    try {
      if (elririoOpt != null) {
        CoroutineScope(Dispatchers.Default).launch {
          // The emptiness check runs on the Default dispatcher, while the SDK fetch itself is
          // switched to the main thread.
          if(adUnits.isEmpty()) {
            Log.d("elririo", "CBRElririoSDK Inner: EMPTY-adUnits while fetchAdUnitsParam(): ")
            return@launch
          }

          try {
            withContext(Dispatchers.Main) {
              elririoOpt!!.fetch(adUnits)
            }
            isFetchAdUnitsParamRequested = true
            Log.d("elririo", "CBRElririoSDK successful fetchAdUnitsParam()")
          }
          catch (e: java.lang.Exception) {
            Log.d("elririo", "CBRElririoSDK Inner: error while fetchAdUnitsParam(): ${e.localizedMessage}")
          }
        }
      }
    }
    catch (e: java.lang.Exception) {
      Log.d("elririo", "CBRElririoSDK Outer: error while fetchAdUnitsParam(): ${e.localizedMessage}")
    }
  }

  /**
   * Returns null when the SDK is not initialised or when the lookup throws.
   */
  fun getCustomTargetingKeys(placementId : String) : Map<String,String>? {
    var customTargetingsKeys : Map<String,String>? = null
    try {
      customTargetingsKeys = elririoOpt?.getCustomTargetingKeys(placementId)
    }
    catch(e : java.lang.Exception) {
      Log.d("elririo", "CBRElririoSDK error getCustomTargetingKeys: ${e?.localizedMessage ?: ""}")
    }

    return customTargetingsKeys
  }

  fun logEvent(adunit : String, eventName : String) {
    try {
      // Events are dropped, without logging, while the SDK is not initialised.
      elririoOpt?.let {
        it.logEvent(adunit, eventName)
        Log.d("elririo", "CBRElririoSDK log-events adunit= $adunit , eventName= $eventName")
      }
    }
    catch (e : java.lang.Exception) {
      Log.d("elririo", "CBRElririoSDK error logEvent: ${e?.localizedMessage ?: ""}")
    }
  }

  fun sendEventsData() {
    try {
      elririoOpt?.let {
        it.sendEventsData()
      }
    }
    catch (e : java.lang.Exception) {
      Log.d("elririo", "CBRElririoSDK error sendEvent: ${e?.localizedMessage ?: ""}")
    }
  }
}
