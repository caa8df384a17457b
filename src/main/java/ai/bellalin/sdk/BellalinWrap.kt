package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.core.UserInfoManager
import ai.bellalin.wrap.WebChromeClientWrapper
import ai.bellalin.wrap.WrapLifecycle
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION

/**
 * The entry point into the SDK.
 *
 * SDK initialization and getting the SDK version can be done using this class.
 */
class BellalinWrap {
    /**
     * As a companion, it lets callers use BellalinWrap.initialize and getSDKVersion without an
     * instance.
     */
    companion object : BaseBellalinInit() {

        /**
         * Gets the SDK version.
         * @return SDK version.
         */
        override val SDKVersion: String get() = WebChromeClientWrapper.sdkInfo.version()

        /**
         * Initialize the SDK and print which of the location permissions are granted.
         *
         * @param listener [BellalinSdkInitializationListener] notified when SDK initialization has completed.
         */
        override fun initialize(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?) {
            // Only when processInit returns true does the permission log or WrapLifecycle
            // initialization run.
            if (processInit(configuration, listener)) {
                printGrantedPermissions(configuration.context, arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION))

                WrapLifecycle.initialize(configuration, listener)
            }
        }

        /**
         * The GAM wrappers call this from their companion init with "gam-" plus the Mobile Ads
         * version.
         */
        fun setPPMVersion(version: String?){
          UserInfoManager.setPpmVer(version)
        }

    }
}
