/*
 * Records the version of each ad network library found on the classpath. When debug mode is on or
 * direct mediation is integrated, it also checks those versions against a JSON table of supported
 * versions. initialize resets state, stores the config, detects installed networks and then
 * parses. parseSupport groups the entries for each network by parsed SDK version,
 * buildMismatchInfo selects networks that have no COMPLETE entry, and NetworksDebugTable prints
 * the result. A listener set later triggers a fresh parse of the stored config, is notified once
 * and is then dropped. All state lives in this singleton, with no synchronization.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdapterMismatchListener
import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.configuration.model.SdkVersionSupport
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import com.applovin.sdk.AppLovinSdk
import com.chartboost.sdk.Chartboost
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import java.util.LinkedHashMap
import java.util.TreeMap
import org.json.JSONObject

internal object AdapterVersionRegistry {
    private var supportConfig: JSONObject? = null
    private var mismatchListener: AdapterMismatchListener? = null

    /**
     * Because the TreeMap keys are enum values, networks stay sorted in AdSdk declaration order,
     * and that order fixes the row order of the debug table.
     */
    private val integratedAdapters = TreeMap<AdSdk, String>()

    val mobileAdsVersion: String
        get() {
            // MobileAds.getVersion is called only when the VersionInfo class is on the classpath;
            // otherwise the fixed fallback string is reported.
            val version = if (AppUtils.isClassPresent("com.google.android.gms.ads.VersionInfo")) {
                MobileAds.getVersion().toString()
            } else "21.3.0"
            return version
        }

    fun initialize(nativeAdSupport: JSONObject?) {
        // reset also drops any pending mismatch listener, so a listener set before initialize is
        // not notified by this parse.
        reset()
        supportConfig = nativeAdSupport
        fetchIntegratedVersions()
        // When this condition is false, the config is still stored, so setMismatchListener can
        // parse it later.
        if (!shouldSkip() || isUsingDirectMediation()) {
            parseSupport(nativeAdSupport)
        }
    }

    private fun fetchIntegratedVersions() {
        // Each network is mapped to a class whose presence marks the network as integrated. ADMOB
        // and GAM share one probe class, as do APPLOVIN and MAX, so both members of each pair are
        // recorded together.
        mapOf(
            AdSdk.ADCOLONY to "com.adcolony.sdk.AdColony",
            AdSdk.ADMOB to "com.google.android.gms.ads.MobileAds",
            AdSdk.APPLOVIN to "com.applovin.sdk.AppLovinSdk",
            AdSdk.CHARTBOOST to "com.chartboost.sdk.Chartboost",
            AdSdk.FACEBOOK to "com.facebook.ads.BuildConfig",
            AdSdk.FYBER to "com.fyber.inneractive.sdk.external.InneractiveAdManager",
            AdSdk.GAM to "com.google.android.gms.ads.MobileAds",
            AdSdk.INMOBI to "com.inmobi.sdk.InMobiSdk",
            AdSdk.IRONSOURCE to "com.ironsource.mediationsdk.utils.IronSourceUtils",
            AdSdk.MAX to "com.applovin.sdk.AppLovinSdk",
            AdSdk.MINTEGRAL to "com.mbridge.msdk.out.MBConfiguration",
            AdSdk.UNITY to "com.unity3d.ads.BuildConfig",
            AdSdk.VUNGLE to "com.vungle.warren.BuildConfig"
        ).forEach { (key, value) ->
            if (AppUtils.isClassPresent(value)) {
                integratedAdapters[key] = getVersion(key)
            }
        }
    }

    // True unless the SDK configuration has debug mode enabled
    fun shouldSkip(): Boolean {
        // A missing configuration, or a null b() result, counts the same as debug being off.
        return MibeFen.getGeSdkConfiguration() == null || MibeFen.getGeSdkConfiguration()
            ?.b() == null || MibeFen.getGeSdkConfiguration()?.b()?.isDebug == false
    }

    private fun isUsingDirectMediation(): Boolean {
        return MibeFen.useAsDirectMediation()?.isMediationIntegrated == true
    }

    private fun reset() {
        mismatchListener = null
        supportConfig = null
        integratedAdapters.clear()
    }

    private fun parseSupport(nativeAdSupport: JSONObject?) {
        if (nativeAdSupport == null) {
            return
        }
        val adapterCompatibleInfo: MutableMap<AdSdk?, TreeMap<Int?, SdkVersionSupport?>?> =
            mutableMapOf()
        val keys = nativeAdSupport.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val adSdk = AdSdk.valueFrom(key)
            // Keys that AdSdk.valueFrom maps to NONE are ignored.
            if (adSdk == AdSdk.NONE) {
                continue
            }

            // An empty map is stored before the array check, so a network whose array is missing
            // or has a null first element is still listed, with no entries.
            adapterCompatibleInfo[adSdk] =
                TreeMap<Int?, SdkVersionSupport?>()

            val adObjArray = nativeAdSupport.optJSONArray(key)
            if (adObjArray == null || adObjArray.isNull(0)) {
                continue
            }

            // The ad_ver of the first element is shared by every SdkVersionSupport created for
            // this network.
            val sdkForAd =
                adObjArray.optJSONObject(0).optString("ad_ver", "")
            val lengthOfArray = adObjArray.length()

            for (i in 0 until lengthOfArray) {
                val obj = adObjArray.optJSONObject(i)
                if (obj != null) {
                    val adVersion = obj.optString("ad_ver", "")
                    val sdkVersion = obj.optString("sdk_ver", "")
                    // Entries whose sdk_ver strings parse to the same integer fall under one key.
                    val sdkVersionInt = AppUtils.parseVersion(sdkVersion).toInt()

                    // Only the first entry for a parsed SDK version creates a SdkVersionSupport,
                    // and only when the network was detected. Later entries with the same key just
                    // pass their versions to updateMinMaxVersions on that object.
                    if (adapterCompatibleInfo[adSdk]?.containsKey(sdkVersionInt) == false) {
                        val integratedVersion = integratedAdapters[adSdk]

                        if (integratedVersion != null) {
                            adapterCompatibleInfo[adSdk]?.put(
                                sdkVersionInt,
                                SdkVersionSupport(
                                    adSdk,
                                    integratedVersion,
                                    sdkVersion,
                                    sdkForAd
                                )
                            )
                        }
                    }
                    // For a network that was not detected, get returns null, so nothing is updated
                    // and its map stays empty.
                    adapterCompatibleInfo[adSdk]?.get(sdkVersionInt)?.updateMinMaxVersions(
                        sdkVersion,
                        adVersion
                    )
                } else {
                    // The first element that is not an object ends the scan, and any entries after
                    // it are ignored.
                    break
                }
            }
        }
        val adapterMismatchInfoMap: Map<AdSdk?, SdkVersionInfo?> =
            buildMismatchInfo(adapterCompatibleInfo)
        NetworksDebugTable.printDebugTable(
            integratedAdapters,
            adapterCompatibleInfo,
            adapterMismatchInfoMap
        )
    }

    /**
     * Networks with a callable version API are queried directly, and the others return fixed
     * strings. This is only reached after the network's probe class was found, and AdSdk values
     * not listed here give an empty string.
     */
    private fun getVersion(adSdk: AdSdk): String {
        return when (adSdk) {
            AdSdk.ADCOLONY -> "4.7.1"
            AdSdk.ADMOB -> mobileAdsVersion
            AdSdk.APPLOVIN -> AppLovinSdk.VERSION
            AdSdk.CHARTBOOST -> Chartboost.getSDKVersion()
            AdSdk.FACEBOOK -> "6.11.0"
            AdSdk.FYBER -> InneractiveAdManager.getVersion()
            AdSdk.GAM -> mobileAdsVersion
            AdSdk.INMOBI -> com.inmobi.sdk.InMobiSdk.getVersion()
            AdSdk.IRONSOURCE -> com.ironsource.mediationsdk.utils.IronSourceUtils.getSDKVersion()
            AdSdk.MAX -> AppLovinSdk.VERSION
            AdSdk.MINTEGRAL -> mintegralVersion
            AdSdk.UNITY -> "3.7.5"
            AdSdk.VUNGLE -> "6.11.0"
            else -> ""
        }
    }

    val mintegralVersion: String
        get() {
            val mintegralVer = "MAL_16.1.21"
            return try {
                // Keeps the second underscore-separated part, so "MAL_16.1.21" gives "16.1.21".
                // Any exception yields "0".
                if (mintegralVer.contains("_")) {
                    val version = mintegralVer.split("_").toTypedArray()
                    version[1]
                } else mintegralVer
            } catch (ex: Exception) {
                "0"
            }
        }

    private fun buildMismatchInfo(
        adapterCompatibleInfo: Map<AdSdk?, TreeMap<Int?, SdkVersionSupport?>?>
    ): Map<AdSdk?, SdkVersionInfo?> {
        val adapterMismatchInfoMap: MutableMap<AdSdk?, SdkVersionInfo?> =
            mutableMapOf()
        for ((key, value) in adapterCompatibleInfo) {
            // Collect the ad network's supported SDK versions whose adapterStatus is COMPLETE.
            val supportedSdksMap = LinkedHashMap<Int?, SdkVersionSupport?>()

            for ((key1, value1) in value!!) {
                if (value1!!.adapterStatus == AdapterStatus.COMPLETE) {
                    supportedSdksMap[key1] = value1
                }
            }

            // If no entry is COMPLETE, record the mismatch info of the last entry for the current ad network.
            if (supportedSdksMap.isEmpty()) {
                // lastEntry holds the highest parsed SDK version, because the TreeMap sorts its
                // keys in ascending order.
                val lastEntry = value.lastEntry()
                lastEntry?.value?.adapterMismatchInfo
                    ?.let { adapterMismatchInfoMap[key] = it }
            }

        }
        // The listener receives the map once and is then cleared, so later parses do not notify it
        // again.
        mismatchListener?.onAdapterMismatchDone(adapterMismatchInfoMap)
        mismatchListener = null
        return adapterMismatchInfoMap
    }

    fun setMismatchListener(adapterMismatchListener: AdapterMismatchListener) {
        mismatchListener = adapterMismatchListener
        // The stored config is parsed again without the shouldSkip check, so the new listener gets
        // results right away. If no config is stored, parseSupport returns early and the listener
        // stays set without being notified.
        parseSupport(supportConfig)
    }

    fun getIntegratedVersion(adSdk: AdSdk): String? {
        return integratedAdapters[adSdk]
    }

    /**
     * Overwrites the detected version. The change only appears in parses that run afterwards.
     */
    fun setIntegratedVersion(adSdk: AdSdk, version: String) {
        integratedAdapters[adSdk] = version
    }
}
