/*
 * Builds a RefJsonConfigAdNetworksDetails from the object at "native" → "data" in the given JSON,
 * using Gson. When any level is missing or the input is null, it falls back to a
 * default-constructed instance.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class FacebookNativeConfig {

    public final Gson gson = new GsonBuilder().create();
    public RefJsonConfigAdNetworksDetails config;
    /**
     * Starts empty, so null input or a missing "native" key leads parseConfig to the default
     * branch.
     */
    public JSONObject nativeData = new JSONObject();

    public FacebookNativeConfig(JSONObject data) {
        if (data != null && data.optJSONObject("native") != null) {
            this.nativeData = data.optJSONObject("native");
        }
        parseConfig();
    }

    public RefJsonConfigAdNetworksDetails getConfig() {
        return config;
    }

    public final void parseConfig() {
        final JSONObject configObject = nativeData.optJSONObject("data");
        if (configObject == null) {
            config = new RefJsonConfigAdNetworksDetails();
            return;
        }
        // Gson cannot read org.json objects directly, so the object goes through its string form.
        this.config = gson.fromJson(configObject.toString(), RefJsonConfigAdNetworksDetails.class);
    }
}
