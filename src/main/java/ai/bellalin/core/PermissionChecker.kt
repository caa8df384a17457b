/*
 * Answers two runtime questions: whether the device's API level reaches a given version, and
 * whether this process or its IPC caller holds a named permission, treating any failure during the
 * check as not granted.
 */
package ai.bellalin.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PermissionChecker {

    private val tag = PermissionChecker::class.java.simpleName

    /**
     * The check is inclusive, so it is true when the running API level equals versionCode.
     */
    fun isSdkAtLeast(versionCode: Int): Boolean {
        return Build.VERSION.SDK_INT >= versionCode
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        val hasPermission: Boolean
        try {
            val permissionCheckStatus = context.checkCallingOrSelfPermission(permission)
            hasPermission = permissionCheckStatus == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.logger.logThrowable(
                tag,
                "Exception occurred while checking for permission $permission",
                e
            )
            return false
        }
        return hasPermission
    }

}
