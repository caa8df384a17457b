/*
 * Sends a retryable HTTP request until it succeeds or no retries remain, and exposes the result as
 * a flow. Each pass counts an attempt, builds a fresh request and runs it. The flow then emits one
 * NetworkResponse and completes, or it rethrows the last exception to the collector.
 */
package p.haeg.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Nothing is sent until the flow is collected, and each collection starts the loop again with the
 * same endpoint, whose attempt count is not reset here.
 */
suspend fun createRequestFlow(endPoint: RetryableAdRequest<Any>): Flow<NetworkResponse> = flow {
    while (true) {
        // Counted before the request is built, so every pass adds one attempt, including passes
        // that throw.
        endPoint.incrementAttempts()

        try {
            val httpRequest = endPoint.buildRequest()
            val httpResponse = HttpRequestTask(httpRequest, endPoint.getType()).call()

            when {
                httpResponse != null && httpResponse.isSuccess() -> {
                    emit(
                        NetworkResponse(
                            url = httpRequest.url,
                            code = httpResponse.statusCode,
                            message = "",
                            rawResponse = httpResponse.body
                        )
                    )
                    return@flow
                }

                // A missing or failed response is retried before the null and error branches are
                // considered, so those branches run only once canRetry returns false.
                endPoint.canRetry() -> {
                    continue
                }

                httpResponse == null -> {
                    emit(
                        NetworkResponse(
                            url = httpRequest.url,
                            code = 10000,
                            message = "From some reason no Http Response"
                        )
                    )
                    return@flow
                }

                else -> {
                    // For a non-success status, the body goes into message rather than
                    // rawResponse.
                    emit(
                        NetworkResponse(
                            url = httpRequest.url,
                            code = httpResponse.statusCode,
                            message = httpResponse.body ?: ""
                        )
                    )
                    return@flow
                }
            }
        } catch (e: Exception) {
            // Exceptions from building or sending the request are swallowed while retries remain;
            // the last one propagates to the collector.
            if (endPoint.canRetry()) {
                continue
            } else {
                throw e
            }
        }
    }
}
