/*
 * Process-wide logging gate. One static level decides whether error and info messages reach Logcat
 * under logTag, while debug-level messages skip the level check entirely.
 */
package ai.bellalin.core

import android.util.Log

class LogConfig {

  /***
   * Log level def on which logging is supported
   */
  @Retention(AnnotationRetention.SOURCE)
  annotation class LogLevelDef {

    companion object {

      const val LEVEL_NONE: Byte = 0

      const val LEVEL_ERROR: Byte = 1

      const val LEVEL_INFO: Byte = 2

      const val LEVEL_DEBUG: Byte = 3
    }
  }

  companion object {

    @LogLevelDef
    private var logLevel: Byte = LogLevelDef.LEVEL_NONE

    const val logTag = "[Bellalin]"

    /**
     * ERROR prints at level INFO, ERROR or DEBUG, and INFO prints at INFO or DEBUG; both use
     * logTag and ignore tag. DEBUG always prints with the given tag.
     */
    fun log(@LogLevelDef level: Byte, tag: String, message: String, throwable: Throwable? = null) {
      if (level == LogLevelDef.LEVEL_ERROR) {
        if (LogLevelDef.LEVEL_INFO == logLevel || LogLevelDef.LEVEL_ERROR == logLevel || LogLevelDef.LEVEL_DEBUG == logLevel) {
          Log.e(logTag, message, throwable)
        }
      } else if (level == LogLevelDef.LEVEL_INFO) {
        if (LogLevelDef.LEVEL_INFO == logLevel || LogLevelDef.LEVEL_DEBUG == logLevel) {
          Log.d(logTag, message, throwable)
        }
      } else if (level == LogLevelDef.LEVEL_DEBUG) {
        // The chunked path drops throwable.
        if (message.length > 4000) logChunked(tag, message) else Log.d(tag, message, throwable)
      }
    }

    /**
     * Splits recursively into 4000-character pieces; for example, 9000 characters log as 4000,
     * 4000 and 1000.
     */
    fun logChunked(tag: String, content: String) {
      if (content.length > 4000) {
        Log.d(tag, content.substring(0, 4000))
        logChunked(tag, content.substring(4000))
      } else {
        Log.d(tag, content)
      }
    }

    fun logThrowable(tag: String, message: String, throwable: Throwable? = null) {
      // Intentionally does nothing.
    }

    val logger get() = this

    /**
     * Routes to LEVEL_DEBUG, so it prints regardless of the configured level.
     */
    fun log(tag: String, message: String, throwable: Throwable? = null) = log(LogLevelDef.LEVEL_DEBUG, tag, message, throwable)

    fun logWithLevel(@LogLevelDef level: Byte, tag: String, message: String) = log(level, tag, message)

    fun iLog(tag: String, message: String) = log(LogLevelDef.LEVEL_INFO, tag, message)

    /**
     * Any byte is accepted; a value outside 0–3 silences error and info output.
     */
    fun setLogLevel(@LogLevelDef logLevel: Byte) {
      this.logLevel = logLevel
    }
  }
}
