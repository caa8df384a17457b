/*
 * Two top-level helpers link the Blend ads config to CBRElririoSDK. cacheAdUnits reads the ads
 * config JSON from remote config on a background coroutine, collects the placement_id of each
 * in-feed ad entry and passes the list to the SDK. addCustomTargetingParams asks the SDK for a
 * key-value map for one placement and copies every pair onto an ad request builder. Both helpers
 * log failures under the "elririo" tag and never throw to the caller.
 */
package com.cysario.baconreader

import android.util.Log

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.inmobi.blend.ads.AdConfigFiles
import com.inmobi.blend.ads.BlendAdManager
import com.inmobi.blend.ads.model.AdsConfigModel
import com.inmobi.blend.ads.utils.GsonUtils
import com.cysario.baconreader.firebase.MyFirebaseRemoteConfig
import com.cysario.baconreader.elririo.CBRElririoSDK

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads the in-feed placement ids from the remote ads config and caches them with CBRElririoSDK.
 */
fun cacheAdUnits(remoteConfig: MyFirebaseRemoteConfig) {
    // The outer try only covers creating and launching the coroutine; an exception in the
    // coroutine body reaches the handler, because launch does not rethrow to the caller.
    try {
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.d("elririo", "CBRElririoSDK coroutine: error while cacheAdUnits(): " + (exception.localizedMessage ?: ""))
        }
        // Parse the ads config off the main thread
        CoroutineScope(Dispatchers.Default + handler).launch {

            val jsonData = remoteConfig.getValue(AdConfigFiles.getAdsConfigKey(), String::class.java)
            val adsConfigModel: AdsConfigModel? = GsonUtils.getInstance().gson.fromJson(jsonData, AdsConfigModel::class.java)
            // With two in-feed entries this gives a list of their two placement ids, in the map's
            // iteration order; it is null if the config is missing or has no infeed_ads.
            val adUnits = adsConfigModel?.infeed_ads?.entries?.map { entry ->
                entry.value.placement_id
            }

            CBRElririoSDK.cacheAdUnits(adUnits)

            Log.d("elririo", "CBRElririoSDK adUnits = $adUnits")
        }

    } catch (e: Exception) {
        Log.d("elririo", "CBRElririoSDK Outer: error while cacheAdUnits(): " + e.localizedMessage)
    }
}



fun addCustomTargetingParams(placementId: String, adRequestBuilder: AdManagerAdRequest.Builder, @BlendAdManager.AdType adType: String) {
    // Any exception is logged and swallowed, so the caller can still build the request without
    // targeting.
    try {
        val customTargetingMap = CBRElririoSDK.getCustomTargetingKeys(placementId)

        // A null or empty map leaves the builder unchanged, and the second branch only logs it.
        if (!customTargetingMap.isNullOrEmpty()) {
            for ((key, value) in customTargetingMap) {
                adRequestBuilder.addCustomTargeting(key, value)
            }
            Log.d("elririo", "CBRElririoSDK successful addCustomTargetingParams() | adType: $adType")
        } else {
            Log.d("elririo", "CBRElririoSDK NO custom-targeting-keys while addCustomTargetingParams() | adType: $adType")
        }
    } catch (e: Exception) {
        Log.d("elririo", "CBRElririoSDK error while addCustomTargetingParams() | adType: $adType: " + e.localizedMessage)
    }
}
