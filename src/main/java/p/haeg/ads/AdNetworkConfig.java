package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Base for per-network settings. It takes the sub-object under a key and maps its "raw" member
 * into networkDetails.
 */
public abstract class AdNetworkConfig {

    public final Gson gson = new GsonBuilder().create();
    public JSONObject config = new JSONObject();

    public RefJsonConfigAdNetworksDetails networkDetails;

    /**
     * Constructor to initialize the configuration from a {@link JSONObject}.
     *
     * @param jsonObject The main JSON object containing the configuration.
     * @param key        The key to extract the nested configuration.
     */
    public AdNetworkConfig(JSONObject jsonObject, String key) {
        // Without the key, config stays an empty object, so parsing yields default details.
        if (jsonObject != null && jsonObject.optJSONObject(key) != null) {
            config = jsonObject.optJSONObject(key);
        }
        // initialize can be overridden and runs inside this constructor, before any subclass field
        // initialisers.
        initialize();
    }

    public RefJsonConfigAdNetworksDetails getNetworkDetails() {
        return networkDetails;
    }

    public void initialize() {
        parseRawConfig();
    }

    /**
     * Parses the "raw" configuration from the main configuration object.
     */
    public final void parseRawConfig() {
        var rawConfig = config.optJSONObject("raw");
        // A missing "raw" member gives default details rather than null.
        if (rawConfig == null) {
            networkDetails = new RefJsonConfigAdNetworksDetails();
            return;
        }
        networkDetails = gson.fromJson(rawConfig.toString(), RefJsonConfigAdNetworksDetails.class);
    }
}
