/*
 * Reports device, display and network facts, read from the app Context and android.os.Build on
 * every access with nothing cached. Getters that need a Context fall back to fixed defaults when
 * AppContextHolder.context is null: a null locale, the UNKNOWN network key -1, density 2.0 and
 * screen width 0. networkType returns only the Int key of a ConnectionType. It checks Wi-Fi first
 * and then maps the mobile subtype to a generation.
 */
package ai.bellalin.core

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager

import java.util.Locale

object DeviceInfo {

    /**
     * The keys are the numbers callers actually receive from networkType. They are -1 for unknown,
     * 0 for Wi-Fi, and 2 to 5 for the mobile generations, and no key is 1.
     */
    enum class ConnectionType private constructor(var key: Int) {
        UNKNOWN(-1),
        WIFI(0),
        G2(2),
        G3(3),
        G4(4),
        G5(5);
    }

    val locale: Locale?
        get() {
            val appContext = AppContextHolder.context ?: return null

            // From SDK 24 the configuration holds a locale list, so the first, preferred entry is
            // used. Older devices only have the single deprecated locale field.
            return if (PermissionChecker.isSdkAtLeast(24)) {
                appContext.resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION")
                appContext.resources.configuration.locale
            }
        }

    val networkType: Int
        get() {
            var connectionType = ConnectionType.UNKNOWN

            val appContext = AppContextHolder.context ?: return connectionType.key
            // Without ACCESS_NETWORK_STATE, ConnectivityManager queries throw a SecurityException,
            // so the unknown key -1 is returned before any query.
            if (!PermissionChecker.hasPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return connectionType.key
            }

            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return connectionType.key

            // Wi-Fi wins: a connected Wi-Fi network yields 0 even when mobile data is also
            // connected.
            var netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            if (netInfo != null && netInfo.isConnected) {
                connectionType = ConnectionType.WIFI
            } else {
                netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                if (netInfo != null && netInfo.isConnected) {
                    val netSubType = netInfo.subtype
                    // Subtypes not listed here leave UNKNOWN in place, so a connected mobile
                    // network can still report -1. For example, an LTE subtype gives G4, and the
                    // key is 4.
                    when (netSubType) {
                        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_IDEN -> connectionType = ConnectionType.G2

                        TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPAP -> connectionType = ConnectionType.G3

                        TelephonyManager.NETWORK_TYPE_LTE -> connectionType = ConnectionType.G4
                        TelephonyManager.NETWORK_TYPE_NR -> connectionType = ConnectionType.G5
                    }
                }
            }

            return connectionType.key
        }

    val density: Float
        get() {
            // 2.0 is returned as the density when no Context is available.
            val appContext = AppContextHolder.context ?: return 2.0f
            return appContext.resources.displayMetrics.density
        }

    val screenWidth: Int
        get() {
            val appContext = AppContextHolder.context ?: return 0
            // widthPixels follows the current orientation, so the value changes when the device
            // rotates.
            return appContext.resources.displayMetrics.widthPixels
        }

    val hardware: String
        get() = Build.HARDWARE

    val manufacturer: String
        get() = Build.MANUFACTURER

    val model: String
        get() = Build.MODEL

    val osVersion: String
        get() = Build.VERSION.RELEASE

    val platformName: String
        get() = "Android"

    /**
     * Android KitKat version and above or not
     * @return true = Kitkat, false = Pre_kitKit
     */
    fun isAtLeastKitKat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }
}
