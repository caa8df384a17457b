/*
 * Runs a repeating background loop that fetches every ready AdStatusProvider in parallel and waits
 * for all of them. It then reports a status through SyncCallback on a separate dispatcher and
 * sleeps for the shortest positive timeout. startPeriodicSync cancels any earlier loop before
 * storing the new job, and stopPeriodicSync cancels it. Any exception that escapes the loop ends
 * it and reports FAILURE_AND_STOP.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ConfigSyncManager {

    // starts a fetch for every ready service and marks it as refreshed
    private suspend fun fetchAllConfigs(
        scope: CoroutineScope,
        configServiceList: Array<out AdStatusProvider>,
    ): List<Deferred<Unit>> {
        val configJobs = mutableListOf<Deferred<Unit>>()

        // MutableList.add returns true, so every ready service is reset right after its fetch is
        // started.
        configServiceList.forEach { service ->
            if (service.isReady() && configJobs.add(scope.async {
                    service.fetch()
                })) {
                service.reset()
            }
        }
        return configJobs
    }

    private fun getMinDelay(configServiceList: Array<out AdStatusProvider>): Long {
        // Providers whose timeout is zero or less are ignored; if none is positive, min throws and
        // the loop ends through the exception handler.
        return configServiceList.filter { provider -> provider.getTimeout() > 0 }
            .map { it.getTimeout() }
            .min()
    }

    fun startPeriodicSync(
        serviceCoroutineDispatcher: CoroutineDispatcher,
        callbackCoroutineDispatcher: CoroutineDispatcher,
        ahCallback: SyncCallback,
        vararg ahServices: AdStatusProvider,
    ) {
        stopPeriodicSync()
        configCoroutinesSynchronizerJob = GlobalScope.launch(
            serviceCoroutineDispatcher + createExceptionHandler(
                callbackCoroutineDispatcher,
                ahCallback,
            )
        ) {
            // The first pass reports SUCCESS and every later pass reports SUCCESS_PERIODIC.
            var firstStatus = ResultStatus.SUCCESS
            while (isActive) {
                // A fetch that throws fails its async child, which cancels this loop, and awaitAll
                // rethrows the error.
                fetchAllConfigs(this, ahServices).awaitAll()
                invokeCallback(callbackCoroutineDispatcher, ahCallback, firstStatus)
                delay(getMinDelay(ahServices))
                firstStatus = ResultStatus.SUCCESS_PERIODIC
            }
        }
    }

    lateinit var configCoroutinesSynchronizerJob: Job

    fun stopPeriodicSync() {
        if (::configCoroutinesSynchronizerJob.isInitialized) {
            configCoroutinesSynchronizerJob.cancel()
        }
    }

    private fun createExceptionHandler(
        dispatcher: CoroutineDispatcher,
        callback: SyncCallback,
    ) = CoroutineExceptionHandler { _, exception ->
        AdLogger.ignoreThrowable(exception)
        invokeCallback(dispatcher, callback, ResultStatus.FAILURE_AND_STOP)
    }

    private fun invokeCallback(
        callbackDispatcher: CoroutineDispatcher,
        callback: SyncCallback,
        status: ResultStatus,
    ) {
        // The callback is fire-and-forget, so the loop does not wait for onSyncStatus to finish.
        GlobalScope.launch(callbackDispatcher) {
            callback.onSyncStatus(status)
        }
    }
}
