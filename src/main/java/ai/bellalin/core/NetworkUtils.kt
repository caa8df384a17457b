package ai.bellalin.core

import android.content.Context
import android.net.ConnectivityManager
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream

object NetworkUtils {

    /**
     * The SDK's own folder under the app's files directory.
     */
    fun getDir(context: Context): File = File(context.filesDir, "bellalin")

    object NetworkChecker {

        fun isNetworkAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }

        fun isReachable(context: Context): Boolean = isNetworkAvailable(context)

        fun readBytes(stream: InputStream): ByteArray = stream.readBytes()

        /**
         * Returns null when the data is null or not valid gzip.
         */
        fun gunzip(data: ByteArray?): ByteArray? {
            data ?: return null
            return try {
                GZIPInputStream(data.inputStream()).use { input ->
                    ByteArrayOutputStream().also { input.copyTo(it) }.toByteArray()
                }
            } catch (e: Exception) {
                LogConfig.logThrowable("NetworkUtils", "Could not gunzip the body", e)
                null
            }
        }

        /**
         * Closes a stream or writer, ignoring failures; other objects are left as they are.
         */
        fun closeQuietly(closeable: Any?) {
            try {
                (closeable as? Closeable)?.close()
            } catch (e: Exception) {
                LogConfig.logThrowable("NetworkUtils", "Could not close", e)
            }
        }
    }
}
