/*
 * Performs the SDK's network calls over HttpURLConnection. A GET returns the response body, and a
 * POST sends a JSON object and returns the reply. Both set a User-Agent from UserAgent.get() and
 * disconnect in finally. Both return an empty string on any failure, so callers cannot tell an
 * error from an empty body.
 */
package com.elririo.sdk

import android.net.Uri
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

public fun fetchElririoData(uri: Uri): String {
    val strURL = uri.toString();
    // The URL is built outside the try, so a malformed URL throws MalformedURLException to the
    // caller instead of returning an empty string.
    val url = URL(strURL)
    var gameConnection: HttpURLConnection? = null
    try {
        gameConnection = url.openConnection() as HttpURLConnection
        gameConnection.requestMethod = "GET"
        gameConnection.setRequestProperty("User-Agent", UserAgent.get())
        // Lines are joined without separators, so a multi-line body loses its line breaks.
        return BufferedReader(InputStreamReader(gameConnection.inputStream)).use {
            val response = StringBuffer()
            var inputLine = it.readLine()
            while (inputLine != null) {
                response.append(inputLine)
                inputLine = it.readLine()
            }
            it.close()
            response.toString()
        }
    }
    catch (e: Exception) {
        println("Exception in fetchElririoData: " + e)
    }
    finally {
        gameConnection?.disconnect()
    }
    return ""
}
public fun sendElririoData(uri: Uri, data: JSONObject): String {
    val strURL = uri.toString();
    val url = URL(strURL)
    // The function returns before any connection is opened when there is nothing to send.
    if(data.length() == 0) return ""
    var gameConnection: HttpURLConnection? = null
    try {
        gameConnection = url.openConnection() as HttpURLConnection
        gameConnection.requestMethod = "POST"
        gameConnection.setRequestProperty("User-Agent", UserAgent.get())
        gameConnection.doInput = true
        // doOutput lets the request carry a body, and the JSON text is sent when it is written to
        // outputStream.
        gameConnection.doOutput = true
        OutputStreamWriter(gameConnection.outputStream).use {
            it.write(data.toString())
            it.flush()
        }
        // Reading inputStream throws for HTTP error statuses, and the catch turns that into an
        // empty result.
        return BufferedReader(InputStreamReader(gameConnection.inputStream)).use {
            val response = StringBuffer()
            var inputLine = it.readLine()
            while (inputLine != null) {
                // Unlike fetchElririoData, each line keeps a trailing newline.
                response.append(inputLine).append('\n')
                inputLine = it.readLine()
            }
            response.toString()
        }
    }
    catch (e: Exception) { }
    finally {
        gameConnection?.disconnect()
    }
    return ""
}
