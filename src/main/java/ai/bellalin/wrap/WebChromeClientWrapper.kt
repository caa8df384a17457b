package ai.bellalin.wrap

import ai.bellalin.core.SessionHolder

/**
 * Identity of the wrap SDK and the id of the current session.
 */
object WebChromeClientWrapper {

    val sdkInfo = SdkInfo

    fun getSessionId(): String? = SessionHolder.sessionId

    object SdkInfo {
        fun name(): String = "bellalin-wrap"

        fun version(): String = "2.4.0"

        fun buildVersion(): String = "240"
    }
}
