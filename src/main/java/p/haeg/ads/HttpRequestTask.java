package p.haeg.ads;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Generic HTTP request task
 */
public class HttpRequestTask<T> implements TaskCallable<JsonResponse<T>> {

    /**
     * Body limit in characters, read once when the class loads. The default 524288 is 512 * 1024.
     */
    public static final int MAX_REQUEST_SIZE = SdkManager.INSTANCE.getSdkConfigHolder().getInt("req_limit", 524288);


    // Network request
    public final NetworkRequest<T> request;

    // Response result
    public final Class<T> responseClass;

    /**
     * Creates a new HTTP request task
     *
     * @param request       the network request object
     * @param responseClass the response result class
     */
    public HttpRequestTask(NetworkRequest<T> request, Class<T> responseClass) {
        this.request = request;
        this.responseClass = responseClass;
    }

    /**
     * Method for string conversion an input stream
     *
     * @param inputStream of server response
     * @return input stream as string
     */
    public final String readStream(InputStream inputStream) {
        // Reads the whole stream into one string. readLine strips line breaks, and on a read error
        // the text read so far is returned.
        BufferedReader bufferedReader = null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException ignore) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return stringBuffer.toString();
    }

    @Override
    public void runTask() {
        // Nothing to do here
    }

    @Override
    public JsonResponse<T> call() throws Exception {
        // return 413 error (Request Entity Too Large) instead of sending request to server when request size is over limit
        if (this.request.getBodyString() != null && this.request.getBodyString().length() >= MAX_REQUEST_SIZE) {
            // A body whose length is >= the limit is never sent. A 413 with no body and no result
            // class is returned instead, so exactly 524288 characters already fails.
            return new JsonResponse<T>(413, null, null, request.getCallback());
        }
        return execute();
    }

    /**
     * Executes the HTTP request
     */
    public final JsonResponse<T> execute() {

        // Result
        JsonResponse<T> result = null;

        // Connection
        HttpsURLConnection connection = null;

        try {
            // Make sure we have an url and a method
            if (this.request == null || this.request.getUrl() == null || this.request.getMethod() == null) {
                AdLogger.ignoreFlagSevere("BAD HttpRequest", true);
                // This exception is caught below and reported, so execute returns null for a
                // request without url or method.
                throw new Exception();
            }

            // Create new connection
            connection = (HttpsURLConnection) new URL(request.getUrl()).openConnection();


            // Only on API 21 and older: this replaces the process-wide default factory used by
            // HttpsURLConnection instances created afterwards.
            if (Build.VERSION.SDK_INT <= 21) {

                SSLContext sslcontext = SSLContext.getInstance("SSL");

                // Default trust managers, so server certificates are still verified
                sslcontext.init(null,
                        null,
                        new SecureRandom());

                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext
                        .getSocketFactory());

            }
            // Settings
            connection.setConnectTimeout(15000);
            // Connect and read each wait at most 15 seconds.
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // HTTP Method
            connection.setRequestMethod(request.getMethodName());

            // Headers
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Body
            if (request.getBodyString() != null) {
                // Output must be enabled before getOutputStream is called. getBodyString only
                // decides whether a body is sent; the bytes sent come from encodeBody.
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed without
                // a Content-Length header.
                connection.setChunkedStreamingMode(0);
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                dataOutputStream.write(this.request.encodeBody().getBytes());
            }

            // Make request
            connection.connect();

            // Get response code
            int responseCode = connection.getResponseCode();

            // In case of ok, wrap response with json result
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String response = readStream(inputStream);
                result = new JsonResponse<T>(responseCode, response, responseClass, this.request.getCallback());

            } else {
                // Non-200 responses are wrapped from the error stream in the same way, so callers
                // tell success apart by the response code.
                InputStream errorStream = connection.getErrorStream();
                String response = errorStream != null ? readStream(errorStream) : "";
                result = new JsonResponse<T>(responseCode, response, responseClass, this.request.getCallback());
            }


            // Log the entire response
            if (result.hasResponseType() && result.getResult() != null) {
                String jsonResponse = result.getResult().toString();
                AdLogger.ignoreFlag("Response As Object:\n" + jsonResponse, true);
            }

        } catch (Exception e) {
            // Any failure is reported here and leaves result null.
            CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        } finally {
            // Release connection
            if (connection != null) {
                // Runs on every path, including after an exception.
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpRequestTask<?> that = (HttpRequestTask<?>) o;
        // Uses the same two fields as hashCode, keeping equal tasks at equal hashes.
        return request.equals(that.request) && Objects.equals(responseClass, that.responseClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(request, responseClass);
    }
}
