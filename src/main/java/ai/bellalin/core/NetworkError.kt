package ai.bellalin.core

/**
 * What went wrong with a request: the error type and a readable message.
 */
class NetworkError(val type: ErrorType, val message: String?) {

    val label: String
        get() = type.name

    /**
     * code is the HTTP status for HTTP errors and a negative number for local failures.
     */
    enum class ErrorType(val code: Int) {
        NETWORK_UNAVAILABLE_ERROR(0),
        UNKNOWN_ERROR(-1),
        NETWORK_IO_ERROR(-2),
        OUT_OF_MEMORY_ERROR(-3),
        CONTEXT_UNAVAILABLE(-4),
        GENERIC_HTTP_2XX(204),
        BAD_REQUEST(400),
        HTTP_INTERNAL_SERVER_ERROR(500),
        HTTP_NOT_IMPLEMENTED(501),
        HTTP_BAD_GATEWAY(502),
        HTTP_SERVER_NOT_AVAILABLE(503),
        HTTP_GATEWAY_TIMEOUT(504),
        HTTP_VERSION_NOT_SUPPORTED(505);
    }

    companion object {
        /**
         * Maps an HTTP status other than 200: any other 2xx is GENERIC_HTTP_2XX, known error codes
         * their own type, the rest UNKNOWN_ERROR.
         */
        fun map(responseCode: Int): ErrorType {
            if (responseCode in 200..299) return ErrorType.GENERIC_HTTP_2XX
            return ErrorType.values().firstOrNull { it.code == responseCode && it.code >= 400 } ?: ErrorType.UNKNOWN_ERROR
        }
    }
}
