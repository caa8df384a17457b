package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk

/**
 * Pairs an ad SDK with its adapter and MibeFen version strings.
 */
class SdkVersionInfo(
    val adSdk: AdSdk,
    val adapterVersion: String,
    val integratedMibeFenVersion: String,
    val mibeFenVersionRange: String
)
