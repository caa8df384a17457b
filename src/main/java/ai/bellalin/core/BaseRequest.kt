package ai.bellalin.core

import org.json.JSONObject
import java.net.URLEncoder

/**
 * One HTTP request as HttpRequestExecutor sends it. A JSON body is sent as application/json;
 * params go into the query of a GET or, without a body, form-encoded into a POST.
 */
open class BaseRequest(
    val method: HttpMethod,
    val url: String,
    val params: Map<String, String>? = null,
    body: JSONObject? = null,
    networkTimeOut: Int = DEFAULT_TIMEOUT_MS,
    val headers: Map<String, String>? = null,
    retryCount: Int = 0,
    retryInterval: Int = 0,
) {
    val body: String? = body?.toString()
    val connectTimeout: Int = networkTimeOut
    val readTimeout: Int = networkTimeOut
    val maxRetries: Int = retryCount
    val retryDelay: Long = retryInterval.toLong()
    val followRedirects: Boolean = true

    val contentType: String =
        if (body == null && params != null) ContentType.URL_ENCODED.value else ContentType.APPLICATION_JSON.value

    val formBody: String? = params?.entries?.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }

    val urlWithParams: String
        get() = if (formBody.isNullOrEmpty()) url else "$url?$formBody"

    enum class HttpMethod { GET, POST }

    enum class ContentType(val value: String) {
        APPLICATION_JSON("application/json"),
        URL_ENCODED("application/x-www-form-urlencoded")
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 15 * 1000
    }
}
