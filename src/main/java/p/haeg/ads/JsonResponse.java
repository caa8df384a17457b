/*
 * Holds an HTTP status and body and parses the body with Gson into the response type. setBody
 * parses again on every call, and the constructor sets the status before the body so that parse
 * sees the right code.
 */
package p.haeg.ads;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

public class JsonResponse<T> {

    public final ResultCallback<T> listener;
    public String body;
    public int statusCode;
    public final Class<T> responseType;
    public T result;

    public JsonResponse(int statusCode, String body, Class<T> responseType, ResultCallback<T> listener) {
        this.responseType = responseType;
        this.listener = listener;

        setStatusCode(statusCode);
        setBody(body);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResponseType() {
        return responseType != null;
    }

    /**
     * 413 counts as a bad request here as well as 400; a null body is never one.
     */
    public boolean isBadRequestError() {
        return body != null && (statusCode == 400 || statusCode == 413);
    }

    public boolean isSuccess() {
        return body != null && statusCode == 200;
    }

    /**
     * Parses only when a response type is set and the status is 200; otherwise result keeps its
     * earlier value, null at first. A malformed body makes Gson throw out of setBody.
     */
    public final void parseResult() {
        if (hasResponseType()) {
            if (statusCode == 200) {
                result = new Gson().fromJson(body, responseType);
            }
        }
    }

    public T getResult() {
        return result;
    }

    public void setBody(String body) {
        this.body = body;
        parseResult();
    }

}
