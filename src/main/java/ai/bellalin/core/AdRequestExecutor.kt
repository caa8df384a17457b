/*
 * Runs an ad POST through HttpRequestExecutor with retry and pairs the request with its outcome in
 * an AdRequestResult.
 */
package ai.bellalin.core

class AdRequestExecutor(val request:AdPostRequest) {
    suspend fun execute():AdRequestResult{
        return AdRequestResult(request,HttpRequestExecutor(request).executeWithRetry())
    }
}
