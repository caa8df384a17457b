/*
 * Initializes a third-party SDK by building its configuration from the given publisher ID and
 * passing a listener that logs the success or failure outcome under the shared GEOEDGE_LOG tag.
 */
package com.inmobi.blend.ads.geoedge

import android.content.Context
import android.util.Log
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.InitializationFailureReason
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener

class GeoEdgeManagerImpl(val context: Context): GeoEdgeManager {

    override fun init(geoEdgeId: String) {
        val sdkConfiguration = AHSdkConfiguration.Builder(geoEdgeId).build()
        MibeFen.initialize(context, sdkConfiguration,
            object : OnMibeFenInitializationCompleteListener {
                override fun onSuccess() {
                    Log.d(GeoEdgeManager.GEOEDGE_LOG, "GeoEdge SDK Initialized Successfully")
                }

                // A failure is only logged with its readable reason; init returns Unit and neither
                // retries nor throws, so callers cannot detect the outcome.
                override fun onFailure(reason: InitializationFailureReason) {
                    Log.e(GeoEdgeManager.GEOEDGE_LOG, "GeoEdge SDK Initialization Failed: ${reason.readableHumanReason}")
                }
            }
        )
    }
}
