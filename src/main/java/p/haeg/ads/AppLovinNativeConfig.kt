/*
 * Declares the AppLovin native ad configuration, passing the ad JSON and the "native" label to
 * AdNetworkConfig.
 */
package p.haeg.ads

import org.json.JSONObject

internal class AppLovinNativeConfig(adData: JSONObject) : AdNetworkConfig(adData, "native")
