package com.cysario.baconreader.utils

/**
 * Custom errors that callers can tell apart by type instead of by stacktrace.
 * [ScopeError] carries the status code of a failed request.
 * */

sealed class CustomError(message: String?, cause: Throwable?) : Throwable(message, cause) {
    /**
     * Because the class is sealed, a when over CustomError can be exhaustive without an else
     * branch.
     */
    class ScopeError(val statusCode: Int, message: String?, cause: Throwable?) : CustomError(message, cause)
}
