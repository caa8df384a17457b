/*
 * Returns the payload only when it is already a JSONObject and null otherwise, buildJson always
 * returns null, and neither method reads config.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataExtractor implements AdJsonBuilder {

    @Override
    public JSONObject buildJsonWithConfig(Object config, AdPayload payload) {
        if (payload.getPayload() instanceof JSONObject) {
            return (JSONObject) payload.getPayload();
        }
        return null;
    }

    @Override
    public JSONObject buildJson(Object config) throws JSONException {
        return null;
    }

}
