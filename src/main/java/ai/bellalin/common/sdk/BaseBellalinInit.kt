/*
 * Abstract SDK entry point that routes user data (PPID, extras, location) into UserInfoManager,
 * GDPR consent into GdprConsentStore and the log level into LogConfig. Subclasses supply
 * initialize and SDKVersion. processInit is the shared precheck: it records the build type, then
 * rejects an old OS or an empty app id by logging, notifying the listener with an Error and
 * returning false, so the caller can stop before doing further setup.
 */
package ai.bellalin.common.sdk

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevelDef
import ai.bellalin.core.PermissionChecker
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.GdprConsentStore
import ai.bellalin.core.UserInfoManager
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.Manifest
import android.content.Context
import android.location.Location
import org.json.JSONObject

abstract class BaseBellalinInit {
  private val gdprConsentAvailableKey = "gdpr_consent_available"
  private val gdprKey = "gdpr"
  private val gdprConsentKey = "gdpr_consent"

  /**
   * Read-only accessors that return the private key strings; for example,
   * MES_GDPR_CONSENT_GDPR_APPLIES yields "gdpr".
   */
  val MES_GDPR_CONSENT_AVAILABLE get () = gdprConsentAvailableKey
  val MES_GDPR_CONSENT_GDPR_APPLIES get () = gdprKey
  val MES_GDPR_CONSENT_IAB get() = gdprConsentKey

  var PPID: String?
    get() {
      return UserInfoManager.getPpid()
    }
    set(value) {
      UserInfoManager.setPpid(value)
    }

  var extras: JSONObject?
    get() {
      return UserInfoManager.getExtras()
    }
    set(value) {
      UserInfoManager.setExtras(value)
    }

  fun cleanUserInfo() {
    UserInfoManager.clear()
  }

  fun setLogLevel(logLevel: LogLevel) {
    // DEBUG maps to LEVEL_INFO, not LEVEL_DEBUG, so both error and info messages pass
    // LogConfig.log's filter; this method never sets LEVEL_DEBUG.
    val loglevel = when (logLevel) {
      LogLevel.DEBUG -> LogLevelDef.LEVEL_INFO
      LogLevel.ERROR -> LogLevelDef.LEVEL_ERROR
      LogLevel.NONE -> LogLevelDef.LEVEL_NONE
    }
    LogConfig.setLogLevel(loglevel)
  }

  fun updateGDPRConsent(consentObject: JSONObject?) {
    GdprConsentStore.consent = consentObject
  }

  fun setLocation(location: Location?) {
    UserInfoManager.setLocation(location)
  }

  abstract fun initialize(
    configuration: BellalinSdkConfiguration,
    listener: BellalinSdkInitializationListener?
  )

  abstract val SDKVersion: String
  fun printGrantedPermissions(context: Context, permissions: Array<String>) {
    val permissionLog = StringBuilder("Permissions granted to SDK are :")
    // INTERNET and ACCESS_NETWORK_STATE are always listed without a check; only the entries of
    // permissions are tested with PermissionChecker.
    permissionLog.append("\n").append(Manifest.permission.INTERNET)
    permissionLog.append("\n").append(Manifest.permission.ACCESS_NETWORK_STATE)

    permissions.forEach { permission ->
      if (PermissionChecker.hasPermission(context, permission)) {
        permissionLog.append("\n").append(permission)
      }
    }
    // Logged at INFO, so the list only appears when the level is INFO or DEBUG.
    LogConfig.log(
      LogLevelDef.LEVEL_INFO,
      LogConfig.logTag,
      "$permissionLog"
    )
  }
  fun processInit(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?): Boolean {
    // The build type is stored before the checks, so it is recorded even when initialization
    // fails.
    UserInfoManager.buildType = configuration.buildType
    // Checks run in order and the first failure wins; with a null listener the failure is only
    // logged, and false is returned.
    if (!DeviceInfo.isAtLeastKitKat()) {
      LogConfig.log(
        LogLevelDef.LEVEL_ERROR, LogConfig.logTag, "Sdk failed to initialize - " +
          BellalinAdRequestStatus.OSNotSupported.message
      )
      listener?.onComplete(Error(BellalinAdRequestStatus.OSNotSupported.message))
      return false
    }
    // isEmpty lets a whitespace-only app id pass.
    if (configuration.appId.isEmpty()) {
      LogConfig.log(
        LogLevelDef.LEVEL_ERROR, LogConfig.logTag, "Sdk failed to initialize - " +
          BellalinAdRequestStatus.InvalidAppId.message
      )
      listener?.onComplete(Error(BellalinAdRequestStatus.InvalidAppId.message))
      return false
    }
    return true
  }

  enum class LogLevel {
    NONE, ERROR, DEBUG
  }

  enum class GENDER(val value: Int) {
    FEMALE(2), MALE(1);
  }

  enum class BellalinBuildType(val value: Int) {
    ROW(1), CN(2)
  }
}
