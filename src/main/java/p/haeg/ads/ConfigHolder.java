/*
 * Reads one ad-network section of a configuration and uses Gson to turn its "tag" object into a
 * JSON-config details type and its "wv" object into a generic details type. The constructor picks
 * the section named by key, keeping an empty object when the JSON or the section is absent. When a
 * sub-object is missing, a default-constructed instance is stored instead.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public abstract class ConfigHolder {

    public final Gson gson = new GsonBuilder().create();

    public JSONObject configJson = new JSONObject();

    public RefJsonConfigAdNetworksDetails tagConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;

    public RefJsonConfigAdNetworksDetails getTagConfig() {
        return tagConfig;
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public ConfigHolder(JSONObject configJson, String key) {
        if (configJson != null && configJson.optJSONObject(key) != null)
            this.configJson = configJson.optJSONObject(key);
        // init runs inside the constructor, so a subclass overriding init or parseWvConfig
        // executes before that subclass's own fields are initialised.
        init();
    }

    public void init() {
        parseTagConfig();
        parseWvConfig();
    }

    public final void parseTagConfig() {
        JSONObject tagJson = this.configJson.optJSONObject("tag");
        if (tagJson == null) {
            tagConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        tagConfig = gson.fromJson(tagJson.toString(), RefJsonConfigAdNetworksDetails.class);
    }

    public void parseWvConfig() {
        JSONObject wvJson = this.configJson.optJSONObject("wv");
        if (wvJson == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        wvConfig = gson.fromJson(wvJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
