package p.haeg.ads;

import com.mibefen.sdk.configuration.model.mediations.RefConfigMediationDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Parses a named sub-object of the root config into RefConfigMediationDetails.
 */
public class MediationConfig {


    public final Gson gson = new GsonBuilder().create();

    public RefConfigMediationDetails mediationDetails;
    public JSONObject config = new JSONObject();


    /**
     * Constructor to initialize the configuration from a {@link JSONObject}.
     *
     * @param jsonObject The main JSON object containing the configuration.
     * @param key        The key to extract the nested configuration.
     */
    public MediationConfig(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            // A key holding a non-object value leaves config null, and initConfig then falls back
            // to defaults.
            config = jsonObject.optJSONObject(key);
        }
        // Runs from the constructor, so an override executes before subclass fields are set.
        initConfig();
    }

    public Integer getMd() {
        return mediationDetails.getMd();
    }

    public void initConfig() {
        if (config == null) {
            mediationDetails = new RefConfigMediationDetails();
        } else {
            mediationDetails = gson.fromJson(config.toString(), RefConfigMediationDetails.class);
        }
    }
}
