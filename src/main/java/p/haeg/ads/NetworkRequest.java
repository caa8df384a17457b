/*
 * Describes one HTTP request: its method, URL, optional JSON body, headers and result callback.
 * Headers start with only a form-urlencoded content type. encodeBody turns the body into a query
 * string through JsonUtils, while getBodyString gives the raw JSON text. Equality and hashing use
 * all five fields, callback included, so two requests to the same URL with different callbacks are
 * not equal.
 */
package p.haeg.ads;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest<T> {

    public final HttpMethod method;
    public final String url;
    public Map<String, String> headers;
    public JSONObject body;
    public ResultCallback<T> callback;

    public NetworkRequest(HttpMethod method, String url, ResultCallback<T> callback) {
        this(method, url, null, callback);
    }

    public NetworkRequest(HttpMethod method, String url, JSONObject body, ResultCallback<T> callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
        initHeaders();
    }

    public final void initHeaders() {
        // Replaces the whole map, so calling this again drops any headers added since
        // construction.
        headers = new HashMap<>();
        headers.put("Content-type", "application/x-www-form-urlencoded");
    }

    public String getUrl() {
        return url;
    }

    public ResultCallback<T> getCallback() {
        return callback;
    }

    public String getMethodName() {
        return this.method.toString();
    }

    public void clearCallback() {
        // Clearing the callback also changes equals and hashCode, so a request kept in a hash set
        // before this call is no longer found by lookup.
        this.callback = null;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String encodeBody() throws UnsupportedEncodingException, JSONException {
        return JsonUtils.toQueryString(body);
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getBodyString() {
        // A missing body gives null, not the text "null".
        return body != null ? body.toString() : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NetworkRequest<?> that = (NetworkRequest<?>) obj;

        // org.json's JSONObject does not override equals. Bodies therefore match only when they
        // are the same object, even if their contents are identical.
        return method == that.method &&
                Objects.equals(url, that.url) &&
                Objects.equals(headers, that.headers) &&
                Objects.equals(body, that.body) &&
                Objects.equals(callback, that.callback);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, url, headers, body, callback);
    }
}
