/*
 * Builds a JSON snapshot of the device model, manufacturer, SDK level, Android release, and the
 * app's version name and label. Any exception during that work yields an empty JSONObject instead.
 */
package com.elririo.sdk

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * getPackageInfo throws if the package is not found, and the catch in get_device_info absorbs
 * that.
 */
private fun getVersionName(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

private fun getApplicationName(context: Context): String {
    val applicationInfo = context.applicationInfo
    val stringId = applicationInfo.labelRes
    // A labelRes of 0 means there is no string resource, so the literal label is used.
    return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
}

public fun get_device_info(context: Context): JSONObject {
    try {
        var json = JSONObject(mapOf(
                "MODEL" to (Build.MODEL ?: ""),
                "MANUFACTURER" to (Build.MANUFACTURER ?: ""),
                "SDK" to (Build.VERSION.SDK_INT),
                "ANDROID_VERSION" to (Build.VERSION.RELEASE ?: ""),
                "APK_VERSION" to getVersionName(context),
                "APP_NAME" to getApplicationName(context)
        ))
        return json
    } catch (e: Exception) { }
    return JSONObject()
}
