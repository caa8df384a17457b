/*
 * Base class for network requests that may be retried up to three times. It holds the merged
 * request JSON, the result type and the callback.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RetryableAdRequest<T> {
    
    public int attempts = 0;
    public JSONObject json;
    public RequestCallback<T> callback;
    public Class<T> type;
    
    public RetryableAdRequest(JSONObject requestJson, Class<T> type, RequestCallback<T> callback) {
        try {
            // Caller fields are merged over the defaults from buildDefaultJson. A JSONException
            // leaves json, callback and type all null.
            if (requestJson == null) {
                this.json = buildDefaultJson();
            } else {
                this.json = JsonUtils.merge(buildDefaultJson(), requestJson);
            }
            this.callback = callback;
            this.type = type;
            
        } catch (JSONException ignored) {
        }
    }
    
    public JSONObject buildDefaultJson() throws JSONException {
        return new JSONObject();
    }
    
    public abstract NetworkRequest<T> buildRequest();
    
    public abstract Class<T> getType();
    
    public void incrementAttempts() {
        attempts++;
    }
    
    public boolean canRetry() {
        // Allows attempts 0, 1 and 2; after the third incrementAttempts it returns false.
        return attempts < 3;
    }
    
    public void clearCallback() {
        this.callback = null;
    }
    
    public boolean isFirstAttempt() {
        // Returns true both before any attempt and after the first increment, because 0 and 1 both
        // count as the first attempt.
        return attempts <= 1;
    }
}
