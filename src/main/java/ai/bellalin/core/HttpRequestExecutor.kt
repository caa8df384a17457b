/*
 * Sends one HTTP request described by a BaseRequest over HttpURLConnection and returns an
 * HttpResponse that carries either a body or a NetworkError. executeWithRetry checks the app
 * context and connectivity, then opens and configures the connection and writes any POST body.
 * performRequest then reads the status, headers and body, and closes the connection. The
 * connection lives in a field, so openConnection must run before writePostBody and performRequest.
 * Failures are recorded on the response rather than thrown, and a failed attempt is repeated after
 * a delay until the retry budget is spent.
 */
package ai.bellalin.core

import android.content.Intent
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL

internal class HttpRequestExecutor(mRequest: BaseRequest) {
    private val request: BaseRequest = mRequest
    /**
     * Assigned in executeWithRetry before any helper reads it; being lateinit, reading it earlier
     * throws.
     */
    private lateinit var mHttpUrlConnection: HttpURLConnection
    /**
     * Counts retries across the recursive calls and is never reset, so the budget covers every
     * call made on this executor.
     */
    private var retryCount: Short = 0

    suspend fun executeWithRetry(): HttpResponse {
        var response = HttpResponse()
        // Without a context, connectivity cannot be checked, so the error is returned at once and
        // the retry logic below is never reached.
        val appContext = AppContextHolder.getContext()
            ?: return response.apply {
                error = NetworkError(
                    NetworkError.ErrorType.CONTEXT_UNAVAILABLE,
                    "Context Not available. Hence unable to check Network Connectivity"
                )
            }

        if (NetworkUtils.NetworkChecker.isNetworkAvailable(appContext)) {
            // Prepare the connection, write the body (POST only) and send the request
            try {
                mHttpUrlConnection = openConnection(request)
                if (request.method == BaseRequest.HttpMethod.POST) {
                    val body = request.body
                    if (body != null) {
                        // If writing the body fails, the connection is closed here before the
                        // exception reaches the outer handlers.
                        try {
                            writePostBody(body)
                        }
                        catch (e: Exception) {
                            mHttpUrlConnection.disconnect()
                            throw e
                        }
                    }
                }
                // performRequest builds a fresh response, so it replaces the empty one created
                // above.
                response = performRequest()
            }
            catch (e: IOException) {
                // IO failures while connecting or writing are tagged as network IO errors, and any
                // other exception becomes an unknown error.
                response.error = NetworkError(NetworkError.ErrorType.NETWORK_IO_ERROR, e.localizedMessage)
            }
            catch (e: Exception) {
                response.error = NetworkError(NetworkError.ErrorType.UNKNOWN_ERROR, e.localizedMessage)
            }
        }
        else {
            response.error = NetworkError(
                NetworkError.ErrorType.NETWORK_UNAVAILABLE_ERROR,
                "Network not reachable currently. Please try again."
            )
        }

        // On error, retry until the maximum number of retries is reached
        return if (response.hasError() && retryCount++ < request.maxRetries) {
            delay(request.retryDelay)
            LogConfig.log(
                TAG, "Network Request failed, Retrying attempt - " + retryCount

            )
            executeWithRetry()
        }
        else response
    }

    /**
     * Reads the success or error stream into response.body and gunzips it when Content-Encoding
     * lists gzip. Headers must already be on the response for that check. A missing or empty body
     * leaves response.body as it was.
     */
    @Throws(IOException::class)
    private fun readResponseBody(response: HttpResponse, isError: Boolean) {
        val iStream =
            if (isError) mHttpUrlConnection.errorStream else mHttpUrlConnection.inputStream
        var responseBody: ByteArray? = null
        if (iStream != null) {
            responseBody = NetworkUtils.NetworkChecker.readBytes(iStream)
        }
        // The stream is closed before decoding, so gunzip works only on the bytes already copied.
        NetworkUtils.NetworkChecker.closeQuietly(iStream)

        /* If the response is gzipped, unzip it to get plain text in the body. Else, body will remain the same! */
        val responseEncoders = response.headers?.get(
            CONTENT_ENCODING_HEADER
        )
        if (responseBody != null && responseBody.isNotEmpty()) {
            if (responseEncoders != null && responseEncoders.contains(GZIP_ENCODING)) {
                responseBody = NetworkUtils.NetworkChecker.gunzip(responseBody)
            }
        }
        if (responseBody != null && responseBody.isNotEmpty()) {
            response.body = responseBody
        }
    }

    /**
     * Reading responseCode sends the request and waits for the reply; headers and length are
     * copied after it. Only HTTP 200 has its body read. Any other code, including another 2xx such
     * as 204, becomes an error typed by NetworkError.map with a description like "HTTP:503". For
     * BAD_REQUEST, the error body's errorMessage replaces that description.
     */
    private fun performRequest(): HttpResponse {
        val response = HttpResponse()
        try {
            val responseCode = mHttpUrlConnection.responseCode
            response.headers = mHttpUrlConnection.headerFields
            response.contentLength = mHttpUrlConnection.contentLength
            LogConfig.log(
                TAG,
                request.url + " Response code: " + responseCode
            )
            if (responseCode == HttpURLConnection.HTTP_OK) {
                readResponseBody(response, false)
            }
            else {
                val errType = NetworkError.map(responseCode)
                var errDesc: String? = "HTTP:$responseCode"
                if (errType === NetworkError.ErrorType.BAD_REQUEST) {
                    readResponseBody(response, true)
                    errDesc = parseErrorMessage(response.bodyText)
                }
                response.error = NetworkError(errType, errDesc)
            }
        }
        catch (s: SocketTimeoutException) {
            // A connect or read timeout is reported as a gateway timeout, which AdRequestResult
            // turns into FetchTimeout.
            response.error = NetworkError(NetworkError.ErrorType.HTTP_GATEWAY_TIMEOUT, "HTTP_GATEWAY_TIMEOUT")
        }
        catch (e: IOException) {
            response.error = NetworkError(NetworkError.ErrorType.NETWORK_IO_ERROR, "NETWORK_IO_ERROR")
        }
        catch (e: OutOfMemoryError) {
            response.error = NetworkError(
                NetworkError.ErrorType.OUT_OF_MEMORY_ERROR, "OUT_OF_MEMORY_ERROR"
            )
        }
        catch (e: Exception) {
            response.error = NetworkError(NetworkError.ErrorType.UNKNOWN_ERROR, "UNKNOWN_ERROR")
        }
        finally {
            // Cleanup runs on every path. A failure here overwrites any earlier error, or marks a
            // successful response as failed.
            try {
                NetworkUtils.NetworkChecker.closeQuietly(mHttpUrlConnection)
                mHttpUrlConnection.disconnect()
            }
            catch (e: Exception) {
                response.error = NetworkError(NetworkError.ErrorType.UNKNOWN_ERROR, "UNKNOWN_ERROR")
            }
        }
        return response
    }

// ***********************************************************************************//
    //**************************** HELPER METHODS **********************************//
    //***********************************************************************************//

    /**
     * Reads the "errorMessage" field from the body of a Bad Request response, if present.
     *
     * @param responseString
     * @return
     */
    private fun parseErrorMessage(responseString: String?): String? {
        // Null input, text that is not a JSON object, or an object without the field all return
        // null, which leaves the error description null.
        if (responseString != null) {
            try {
                val jObj = JSONObject(responseString)
                if (jObj.has("errorMessage")) {
                    return jObj.getString("errorMessage")
                }
            }
            catch (e: JSONException) {
                LogConfig.log(TAG, "Exception in converting the response - $e")
            }
        }
        return null
    }

    /**
     * GET puts its parameters in the URL through urlWithParams, while POST uses the bare URL and
     * sends its data in the body. Caching is disabled and every configured header is copied.
     * Output is enabled only for POST, which writePostBody depends on.
     */
    @Throws(IOException::class, ProtocolException::class)
    private fun openConnection(request: BaseRequest): HttpURLConnection {
        val url: URL =
            if (request.method == BaseRequest.HttpMethod.GET) {
                LogConfig.log(TAG, "Url: " + request.urlWithParams)
                URL(request.urlWithParams)
            }
            else URL(request.url)

        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.connectTimeout = request.connectTimeout
        urlConnection.readTimeout = request.readTimeout
        urlConnection.useCaches = false
        val headers = request.headers
        if (headers != null) {
            for (key in headers.keys) {
                urlConnection.setRequestProperty(key, headers[key])
            }
        }
        urlConnection.requestMethod = request.method.toString()
        // Redirects are only ever switched off; when followRedirects is true the connection keeps
        // its default behaviour.
        if (!request.followRedirects) {
            urlConnection.instanceFollowRedirects = false
        }
        if (request.method == BaseRequest.HttpMethod.POST) {
            urlConnection.doOutput = true
            urlConnection.doInput = true
        }
        return urlConnection
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, which matches the UTF-8
     * writer below. For example, "é" is one character but two bytes. Both headers are set before
     * outputStream is opened, since request properties cannot change after the connection starts.
     */
    @Throws(IOException::class, SecurityException::class)
    private fun writePostBody(postBody: String) {
        mHttpUrlConnection.setRequestProperty(
            "Content-Length", postBody.toByteArray(Charsets.UTF_8).size.toString()
        )
        mHttpUrlConnection.setRequestProperty("Content-Type", request.contentType)
        var writer: BufferedWriter? = null
        try {
            writer = BufferedWriter(
                OutputStreamWriter(
                    mHttpUrlConnection.outputStream, Charsets.UTF_8
                )
            )
            writer.write(postBody)
        }
        finally {
            // Closing the writer flushes the buffered text into the connection's stream; without
            // it, part of the body could stay in the buffer.
            NetworkUtils.NetworkChecker.closeQuietly(writer)
        }
    }

    /**
     * Broadcasts the request together with the response received from the server.
     *
     * @param response
     */
    private fun sendBroadcast(response: HttpResponse) {
        val broadcast = Intent(EventConstants.EventType.NETWORK_REQUEST_RESPONSE.toString())
        broadcast.putExtra("url", request.url)

        if (response.headers == null) {
            val encode: String? = null

            if (encode.equals(GZIP_ENCODING)) {
                val data = NetworkUtils.NetworkChecker.gunzip(response.body)
                broadcast.putExtra("response", data?.let { String(it, Charsets.UTF_8) })
            }
        }
        else broadcast.putExtra("response", response.bodyText)

        // Only JSON and URL-encoded bodies are attached, so for any other content type the request
        // extra is left out.
        when (request.contentType) {
            BaseRequest.ContentType.APPLICATION_JSON.value -> broadcast.putExtra("request", request.body)
            BaseRequest.ContentType.URL_ENCODED.value -> broadcast.putExtra("request", request.formBody)
        }

        // A response without an error reports "200"; otherwise the error type's code is sent as a
        // string.
        val responseCode: String =
            if (response.error != null) response.error!!.type.code.toString() else "200"
        broadcast.putExtra("response_code", responseCode)

        EventConstants.sendBroadcast(broadcast)
    }

    companion object {
        const val TAG = "h0"

        const val ACCEPT_ENCODING_HEADER = "Accept-Encoding"

        const val CONTENT_ENCODING_HEADER = "Content-Encoding"

        const val GZIP_ENCODING = "gzip"
    }
}
