/*
 * Contract for turning an ad object into JSON, either on its own or together with a given
 * AdPayload.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public interface AdJsonBuilder {
    JSONObject buildJson(Object adObject) throws JSONException;
    JSONObject buildJsonWithConfig(Object adObject, AdPayload customAdJson);
}
