/*
 * Collects SDK setup values through a Builder whose setters return the same builder for chaining,
 * then fixes them into a configuration whose consent and build type can still be changed
 * afterward.
 */
package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit.BellalinBuildType
import android.content.Context
import org.json.JSONObject

/**
 * The constructor is private, so only the Builder can create one, and appId always arrives already
 * trimmed.
 */
class BellalinSdkConfiguration private constructor(
        val context: Context,
        val appId: String,
        var consent: JSONObject? = null,
        var buildType: BellalinBuildType) {

    class Builder(
            private val mContext: Context,
            private val mAppId: String) {

        private var consent: JSONObject? = null

        /**
         * This default is used when setBuildType is not called before build.
         */
        private var buildType: BellalinBuildType = BellalinBuildType.ROW

        /**
         * Builds the configuration with the trimmed app id.
         */
        fun build() = BellalinSdkConfiguration(
                mContext,
                mAppId.trim(),
                consent,
            buildType)

        /**
         * Specify a consent object in JSON format.
         */
        fun setConsent(consent: JSONObject?) = apply {
            this.consent = consent
        }

        /**
         * Set the build type.
         */
        fun setBuildType(buildType: BellalinBuildType) = apply {
            this.buildType = buildType
        }
    }
}
