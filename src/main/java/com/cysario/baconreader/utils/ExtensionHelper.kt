/*
 * Shared helpers for network results, lifecycle checks, file lookups, storage-folder permissions,
 * screen size, cache cleanup and bundle-size reporting. Retrofit calls and responses are reduced
 * to an API tag or an error string. When the system folder picker returns, the result handler
 * works with the activity's pending-save map: it keeps a grant on the chosen tree URI, stores that
 * URI and a readable path in Preferences, then removes the pending entry and resumes its download.
 * Diagnostics go through log, which writes to Crashlytics only when asked, and through Flurry
 * events.
 */
package com.cysario.baconreader.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.provider.OpenableColumns
import android.text.TextUtils
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.analytics.FlurryHelper

import java.io.File
import java.net.URLDecoder
import java.util.HashMap

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Invocation
import retrofit2.Response

/**
 * Helper function to obtain API annotation attached
 * @return String of the api annotation removing any ambiguity in retrofit call*/
fun Call<*>.apiTag(): String? {
    // Retrofit tags each request built from a service interface with an Invocation, whose Method
    // carries the ApiTag; any missing link in the chain yields null.
    return request().tag(Invocation::class.java)?.method()?.getAnnotation(ApiTag::class.java)?.value
}

/**
 * Small Extension for easy conversion of the error body from response
 * */
fun Response<*>.errorMessage(): String {
    return try {
        // A null body or any exception while reading gives a fallback such as "404: Unable to
        // parse error".
        errorBody()?.bytes()?.toString(Charsets.UTF_8) ?: "${code()}: Unable to parse error"
    } catch (exc: Exception) {
        "${code()}: Unable to parse error"
    }
}

/**
 * Whether the fragment still has a context and an activity and is added and not detached
 * */
fun Fragment?.isAlive(): Boolean {
    // The null check comes first so the remaining checks can use the smart cast; all five
    // conditions must hold.
    return this != null && this.context != null && this.activity != null && this.isAdded && !this.isDetached
}

fun Activity?.isAlive(): Boolean {
    // True only for a non-null activity that is neither finishing nor destroyed.
    return this != null && !this@isAlive.isFinishing && !this@isAlive.isDestroyed
}

/**
 * Helper probe method to send report on behalf of caller to Crashlytics
 * */
fun log(tag: String, message: String, toCrashlytics: Boolean = false) {
    // Nothing is recorded when toCrashlytics is false.
    if (toCrashlytics) FirebaseCrashlytics.getInstance().log(message)
}

/***
 * Fetch mimeType of file
* */

fun getMimeType(fileUrl: String) : String? {
    var type: String? = null
    // An empty extension skips the lookup and returns null.
    val extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl)
    if (!TextUtils.isEmpty(extension)) {
        val decodedImgName = URLDecoder.decode(extension, "utf-8");
        // The decoded extension is cut at the first whitespace, so a decoded "png extra" is looked
        // up as "png".
        val extensionName = decodedImgName.split("\\s".toRegex())[0]
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionName)
    }
    return type
}
fun getFileNameFromUri(context: Context, fileUri: Uri): String? {
    try {
        // Any exception from the query or cursor, including a missing DISPLAY_NAME column, makes
        // the function return null.
        val returnCursor = context.contentResolver.query(fileUri, null, null, null, null)
        var fileName: String? = null
        try {
            if (returnCursor != null && returnCursor.count != 0) {
                val nameIndex: Int = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                returnCursor.moveToFirst()
                fileName = returnCursor.getString(nameIndex)
            }
        } finally {
            // The cursor is closed even when reading the name throws.
            returnCursor?.close()
        }
        return fileName
    } catch (ex: Exception) {
        return null
    }
}

/**
 * Returns true for every OK result with request code 105 and a non-null pending map, even when
 * nothing was saved; any other result logs a Flurry event and returns false.
 */
fun IBRMediaSaverActivity.safGrantedPermissionForSavingFile(
    requestCode: Int, resultCode: Int, result: Intent?
) : Boolean {
    val cachedPendingSaveMedia = getCachedPendingSaveMediaMap()
    if (105 == requestCode && resultCode == Activity.RESULT_OK && cachedPendingSaveMedia != null) {
        // The pending map is keyed by request code; the pair holds the link and the download
        // parameters.
        val activityResultPair = cachedPendingSaveMedia[requestCode]
        if (activityResultPair != null && result?.data != null) {
            val folderUri = result.data!!
            val oldFolderUri = Preferences.getStorageUri()
            val pickedDir = DocumentFile.fromTreeUri(activity(), folderUri)
            if (pickedDir != null) {
                // The folder must be both readable and writable; otherwise only a toast is shown
                // and nothing is stored.
                if (pickedDir.canRead() && pickedDir.canWrite()) {
                    val contentResolver = activity().applicationContext.contentResolver
                    val oldPermittedLocations = contentResolver.persistedUriPermissions
                    if (oldPermittedLocations.size > 0) {
                        oldFolderUri?.let {
                            // The old grant is released only when a different folder was stored,
                            // so picking the same folder again keeps its grant.
                            if (oldFolderUri != folderUri) {
                                try {
                                    contentResolver.releasePersistableUriPermission(
                                        oldFolderUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    )
                                } catch (exception: Exception) {
                                    log("targetSDK30", "${javaClass.simpleName} Unable to release peristableUriPermission from ExtensionHelper",
                                        toCrashlytics = true
                                    )
                                    FlurryHelper.logEvent(
                                        "Error_Release_Persistable_Uri",
                                        HashMap<String, String>().apply {
                                            put(
                                                "From",
                                                this@safGrantedPermissionForSavingFile.javaClass.simpleName
                                            )
                                        }
                                    )
                                }
                            }
                        }
                    }

                    try {
                        // A persistable grant keeps access to the folder across restarts; a
                        // failure is only logged, and the URI is still saved.
                        contentResolver.takePersistableUriPermission(
                            folderUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    } catch (exception: Exception) {
                        log("targetSDK30", "${javaClass.simpleName} Unable to take peristableUriPermission from ExtensionHelper",
                            true)
                    }
                    // Storage location is accepted: remember it and resume the pending media download
                    Preferences.setStorageUri(folderUri)
                    Preferences.setStorageImage(folderUri.getDisplayStorageLocation())

                    val parameters = activityResultPair.second
                    val pendingLink = activityResultPair.first
                    // The pending entry is removed before its download is started.
                    removePendingSaveMedia(requestCode, pendingLink!!, parameters!!)
                    parameters.downloadPendingFile()

                } else {
                    Toast.makeText(activity(),"Sorry, you cannot select this directory", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return true
    }
    FlurryHelper.logEvent(
        "Error_Save_Location",
        HashMap<String, String>().apply {
            put(
                "From",
                this@safGrantedPermissionForSavingFile.javaClass.simpleName
            )
        }
    )
    return false
}

fun Uri.getDisplayStorageLocation(): String? {
    val lastPath = try {
        if (lastPathSegment?.contains(":") == true
        ) {
            // Only the first two parts are used, so "primary:A:B" gives "/storage/emulated/0/A".
            val pathSegments =  (lastPathSegment!!).split(":")

            if (pathSegments.size >= 2) {
                // For example, "primary:Pictures" becomes "/storage/emulated/0/Pictures" and
                // "1A2B-3C4D:Download" becomes "/storage/sdcard/Download"; a segment without a
                // colon is returned unchanged.
                if (pathSegments[0].contains("primary")) "/storage/emulated/0/${pathSegments[1]}"
                else "/storage/sdcard/${pathSegments[1]}"
            } else lastPathSegment
        } else lastPathSegment
    } catch (exc:Exception) {
        lastPathSegment
    }
    return lastPath
}

// obtain Cache directory name where memes are temporarily stored
fun Context.getMemsDirectory(): String {
    // For example, a cache dir of "/data/app/cache" gives "/data/app/cache/memes".
    return cacheDir.path + File.separator + "memes"
}

// Returns the smaller of the screen's width and height in pixels
fun getScreenSize(appContext: Context): Int {
    val screenSize: Int
    // API 30 and later read real metrics from the context's display; older versions use the
    // WindowManager's default display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val displayMetrics = DisplayMetrics()
        appContext.display!!.getRealMetrics(displayMetrics)
        // For example, 1080 x 2340 gives 1080.
        screenSize = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    } else {
        val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val display = windowManager!!.defaultDisplay
        screenSize = minOf(display.width, display.height)
    }
    return screenSize
}

/**
 * Deletes all files in the camera capture directory of the cache
 * */
fun Activity.clearCapturedImageOnDestroy() {
    val capturedImage = File(cacheDir, "camera")
    if(capturedImage.exists()) {
        try {
            // Only the direct children are passed to delete(), and its false return is not
            // checked, so non-empty subfolders remain.
            capturedImage.listFiles()!!.forEach { file ->
                try {
                    file.delete()
                } catch (exc: Exception) {
                    log("targetSDK30", "CameraIntentHelper Camera file unable-to-delete",
                        toCrashlytics = false
                    )
                }
            }
        } catch (exc: Exception) {
            log("targetSDK30", "CameraIntentHelper failed to clear captured image due exception: ${exc.localizedMessage}",
                toCrashlytics = true
            )
        }
    } else {
        log("targetSDK30", "CameraIntentHelper failed to clear captured image as no image is captured",
            toCrashlytics = false
        )
    }
}

/**
 * Logs the parcelled size of [bundle] passed from [context] to [transitionToClass]
 * and reports bundles of 50KB or more to Flurry.
 * */
fun logBundleSize(
    context: Context, transitionToClass: Class<*>,
    bundle: Bundle?
) {
    // A null bundle is not measured or logged.
    bundle ?: return
    // Any exception thrown inside the coroutine below ends up here and is only logged to
    // Crashlytics.
    val bgThreadTaskHandler = CoroutineExceptionHandler { _, throwable ->
        log("release602",
            "${context.javaClass.simpleName} -> to -> ${transitionToClass.simpleName} failed to calculate bundle size",
            toCrashlytics = true)
    }
    // A new scope is created for each call and is not tied to any lifecycle.
    CoroutineScope(Dispatchers.IO + bgThreadTaskHandler).launch {
        val parcelBundle = Parcel.obtain()
        // The bundle is written into a pooled Parcel and marshalled to bytes; the byte count is
        // the size being measured.
        parcelBundle.writeValue(bundle)
        val bundleArray =  parcelBundle.marshall()
        // The parcel is recycled once the bytes are copied out, returning it to the pool.
        parcelBundle.recycle()
        // The byte count is turned into readable text on the main thread.
        val bundleSizeInString = withContext(Dispatchers.Main) {
            Formatter.formatFileSize(context,bundleArray.size.toLong())
        }
        log("release602",
            "${context.javaClass.simpleName} -> to -> ${transitionToClass.simpleName} Calculated bundle size= ${bundleSizeInString} bytes= ${bundleArray.size}",
            true)
        launch(Dispatchers.Main) {
            // The threshold is 50 * 1024 = 51200 bytes, so a 60000-byte bundle logs the event and
            // a 40000-byte one does not.
            if(bundleArray.size >= 50 * 1024) {
                FlurryHelper.logEvent(
                    "Error_TransactionTooLargeException",
                    HashMap<String, String>().apply {
                        put(
                            "From",
                            context.javaClass.simpleName
                        )
                        put(
                            "TransitionTo",
                            transitionToClass.simpleName
                        )
                    }
                )
            }
        }
    } // end of coroutine job

}
