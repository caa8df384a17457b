package ai.bellalin.core

import java.io.Closeable

object StreamUtils {
    fun closeStream(stream: Closeable?) {
        try {
            stream?.close()
        } catch (e: Exception) {
            LogConfig.logThrowable("StreamUtils", "Exception while closing the stream", e)
        }
    }
}
