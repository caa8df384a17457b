package p.haeg.ads

import java.util.UUID

object SdkConfig {
    lateinit var apiKey: String

    /**
     * Each value is computed once, on first access, and kept for the process.
     */
    val sessionUuid: UUID by lazy { SessionUuidSupplier() }

    val userAgent: String? by lazy { UserAgentSupplier() }

    val packageName: String? by lazy { PackageNameSupplier() }

    val appVersion: String? by lazy { AppVersionSupplier() }
}
