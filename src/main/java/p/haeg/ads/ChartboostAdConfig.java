/*
 * Holds one ad network's section of a JSON configuration and turns its "wv", "data" and "urls"
 * objects into typed models with Gson. The constructor picks the sub-object named networkName,
 * using an empty object when the input or that section is missing, and then loads all three
 * configs. Each config field is therefore non-null once construction ends, and a missing
 * sub-section yields a default-constructed model instead of null.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public abstract class ChartboostAdConfig {

    public final Gson gson;

    public RefJsonConfigAdNetworksDetails dataConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;
    public RefGenericConfigAdNetworksDetails urlsConfig;
    public JSONObject configJson;

    public ChartboostAdConfig(JSONObject jsonConfigObj, String networkName) {
        gson = new GsonBuilder().create();
        this.configJson = new JSONObject();

        if (jsonConfigObj != null) {
            if (jsonConfigObj.optJSONObject(networkName) != null) {
                this.configJson = jsonConfigObj.optJSONObject(networkName);
            }
        }
        // Must run last, because each parse method reads both gson and configJson, which are set
        // above.
        loadConfigs();
    }

    public RefJsonConfigAdNetworksDetails getDataConfig() {
        return dataConfig;
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void parseDataConfig() {
        JSONObject data = configJson.optJSONObject("data");
        if (data != null) {
            // Gson parses the section's JSON text, so the section's keys must match the model's
            // field names to be filled.
            dataConfig = gson.fromJson(data.toString(), RefJsonConfigAdNetworksDetails.class);
        } else {
            dataConfig = new RefJsonConfigAdNetworksDetails();
        }
    }

    public final void loadConfigs() {
        parseWvConfig();
        parseDataConfig();
        parseUrlsConfig();
    }

    public final void parseUrlsConfig() {
        JSONObject urls = configJson.optJSONObject("urls");
        if (urls != null) {
            urlsConfig = gson.fromJson(urls.toString(), RefGenericConfigAdNetworksDetails.class);
        } else {
            urlsConfig = new RefGenericConfigAdNetworksDetails();
        }
    }

    public final void parseWvConfig() {
        JSONObject wv = configJson.optJSONObject("wv");
        if (wv != null) {
            wvConfig = gson.fromJson(wv.toString(), RefGenericConfigAdNetworksDetails.class);
        } else {
            wvConfig = new RefGenericConfigAdNetworksDetails();
        }
    }

}
