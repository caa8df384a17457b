/*
 * Creates the block-list and SDK configuration singletons, each wrapped in a JsonConfigReader,
 * plus the wrapper config. init starts their periodic sync on the dispatchers it is given.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineDispatcher

object SdkManager {
    val blockListHolder = JsonConfigReader(BlacklistCache())
    /**
     * The casts read back the config each reader was built with, giving typed access to it.
     */
    val blockListConfig = blockListHolder.baseJsonConfig as BlacklistCache

    val sdkConfigHolder = JsonConfigReader(SdkConfig())
    val sdkConfig = sdkConfigHolder.baseJsonConfig as SdkConfig

    val extraManager = WrapperConfig()

    fun init(
        serviceCoroutineDispatcher: CoroutineDispatcher,
        callbackCoroutineDispatcher: CoroutineDispatcher,
        ahCallback: SyncCallback
    ) {
        ConfigSyncManager.startPeriodicSync(
            serviceCoroutineDispatcher,
            callbackCoroutineDispatcher,
            ahCallback,
            blockListConfig,
            sdkConfig,
            extraManager
        )
    }
}
