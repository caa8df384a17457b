package com.mibefen.sdk.configuration.model

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import p.haeg.ads.AppUtils
import p.haeg.ads.SdkVersionInfo

class SdkVersionSupport(
    val adSdk: AdSdk,
    private val integratedAdNetworkSdkVersion: String,
    private val mibeFenSdkVersion: String,
    minAdapterVersion: String
) {
    var maxVersion: String = ""
        private set
    var minVersion: String = ""
        private set
    var adapterMismatchInfo: SdkVersionInfo? = null
        private set
    var adapterStatus: AdapterStatus? = null
        private set
    private var minVersionNumber = 0
    private var maxVersionNumber = 0

    init {
        // Seeds the range with minAdapterVersion. If that is empty, adapterStatus stays null until
        // a later update brings a version.
        updateMinMaxVersions(mibeFenSdkVersion, minAdapterVersion)
    }

    private fun setAdapterMismatch() {
        if (adapterStatus == AdapterStatus.VERSION_MISMATCH) {
            adapterMismatchInfo = SdkVersionInfo(
                adSdk, integratedAdNetworkSdkVersion,
                "2.7.1", "$minVersion - $maxVersion"
            )
        }
    }

    private fun setAdapterStatus() {
        val version = AppUtils.parseVersion(integratedAdNetworkSdkVersion).toInt()

        // Both bounds are inclusive, so a version equal to the min or max counts as COMPLETE.
        if ((version <= maxVersionNumber) && (version >= minVersionNumber)) {
            adapterStatus = AdapterStatus.COMPLETE
        } else {
            adapterStatus = AdapterStatus.VERSION_MISMATCH
        }
    }

    /**
     * 1. The lowest and highest adNetwork version number update:
     * we compare the ah sdk version of the current request with the ah sdk version of the 'updateMinMax" version
     * and check if the adNetworkVersion we got in the adapter is higher or lower than the existing highest/lowest.
     *
     * 2. Update the status of the version using the highest and lowest version numbers we received
     * and the current ad network version number.
     */
    fun updateMinMaxVersions(sdkVersion: String, adNetworkVersionNumber: String) {
        if (TextUtils.isEmpty(adNetworkVersionNumber)) {
            return
        }

        // Reports for another MibeFen SDK version are ignored, so the range reflects only this
        // SDK's adapters.
        if (sdkVersion != mibeFenSdkVersion) {
            return
        }

        // An empty minVersion or maxVersion means no version recorded yet. The first accepted
        // version sets both bounds.
        if (TextUtils.isEmpty(minVersion)) {
            minVersion = adNetworkVersionNumber
            minVersionNumber = AppUtils.parseVersion(adNetworkVersionNumber).toInt()
        } else if (AppUtils.parseVersion(adNetworkVersionNumber).toInt() < minVersionNumber) {
            minVersion = adNetworkVersionNumber
            minVersionNumber = AppUtils.parseVersion(adNetworkVersionNumber).toInt()
        }

        if (TextUtils.isEmpty(maxVersion)) {
            maxVersion = adNetworkVersionNumber
            maxVersionNumber = AppUtils.parseVersion(adNetworkVersionNumber).toInt()
        } else if (AppUtils.parseVersion(adNetworkVersionNumber).toInt() > maxVersionNumber) {
            maxVersion = adNetworkVersionNumber
            maxVersionNumber = AppUtils.parseVersion(adNetworkVersionNumber).toInt()
        }

        // Status must be set before the mismatch info, because setAdapterMismatch reads
        // adapterStatus. Example: updates with "19.0.0" then "20.1.0" give the range "19.0.0 -
        // 20.1.0".
        setAdapterStatus()
        setAdapterMismatch()
    }
}
