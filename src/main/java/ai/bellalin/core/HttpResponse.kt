package ai.bellalin.core

/**
 * The raw outcome of one HTTP request: headers and body on success, or the error.
 */
class HttpResponse {
    var error: NetworkError? = null
    var headers: Map<String?, List<String>>? = null
    var contentLength: Int = 0
    var body: ByteArray? = null

    val bodyText: String?
        get() = body?.let { String(it, Charsets.UTF_8) }

    val isError: Boolean
        get() = error != null

    fun hasError(): Boolean = error != null
}
