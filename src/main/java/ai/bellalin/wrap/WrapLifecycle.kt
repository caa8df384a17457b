/*
 * Runs wrap-layer startup. It loads cached configs, requests any required ones still missing, and
 * checks for an SDK update only after all of them are present.
 */
package ai.bellalin.wrap

import ai.bellalin.core.ConfigType
import ai.bellalin.core.SdkInitManager
import android.content.Context

object WrapLifecycle : SdkInitManager() {

    override fun getSdkVersion(): String =
        WebChromeClientWrapper.sdkInfo.let {
            it.name() + "-" + it.version()
        }

    /**
     * No adapter config types are registered.
     */
    override fun getAdapters(): Array<ConfigType> = arrayOf()

    override suspend fun fetchConfig(context: Context?): Boolean {
        return initPrimary(context)
    }

    override suspend fun initPrimaryComponents(context: Context?): Boolean {
        WrapConfigProvider.loadConfigsFromCache()
        WrapConfigProvider.checkRequiredConfigOtherwiseRequest(emptyArray())
        // Returns false while any required config is still absent, and skips the update check in
        // that case.
        if (!WrapConfigProvider.hasAllRequiredConfigs(emptyArray())) {
            return false
        }
        WrapConfigProvider.checkSdkUpdate()
        return true
    }

    override suspend fun deinitPrimaryComponents() {
        WrapConfigProvider.cancelFetch()
    }
}
