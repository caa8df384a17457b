/*
 * Pairs an ad request with its HTTP response and, at construction, turns the response's network
 * error into a request status. responseError reads through to the response, so it always reflects
 * the response currently held.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus

class AdRequestResult(var request: AdPostRequest, var response: HttpResponse) {
    lateinit var requestStatus: BellalinAdRequestStatus

    val responseError: NetworkError?
        get() {
            return response.error
        }

    init {
        resolveStatus()
    }

    fun resolveStatus() {
        // Maps the error of the response, if any, to the status of the request
        if (response.hasError()) {
            val err = response.error
            // Gateway timeouts become FetchTimeout, and the five listed server-side types carry
            // the error message into ServerError. Every other error type falls to InternalError.
            requestStatus = when (err!!.type) {
                NetworkError.ErrorType.NETWORK_UNAVAILABLE_ERROR -> BellalinAdRequestStatus.NetworkUnreachable
                NetworkError.ErrorType.GENERIC_HTTP_2XX -> BellalinAdRequestStatus.NoFill
                NetworkError.ErrorType.BAD_REQUEST -> BellalinAdRequestStatus.RequestInvalid
                NetworkError.ErrorType.HTTP_GATEWAY_TIMEOUT -> BellalinAdRequestStatus.FetchTimeout
                NetworkError.ErrorType.HTTP_INTERNAL_SERVER_ERROR, NetworkError.ErrorType.HTTP_NOT_IMPLEMENTED, NetworkError.ErrorType.HTTP_BAD_GATEWAY, NetworkError.ErrorType.HTTP_SERVER_NOT_AVAILABLE, NetworkError.ErrorType.HTTP_VERSION_NOT_SUPPORTED -> BellalinAdRequestStatus.ServerError(
                    response.error!!.message
                )

                else -> BellalinAdRequestStatus.InternalError
            }
        }
    }
}
