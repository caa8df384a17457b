/*
 * Takes the object stored under a given key in a JSON config and deserializes its raw child with
 * Gson into the config details; when either is missing, a default-constructed instance is used.
 * The constructor calls the overridable load, so an override runs before the subclass's field
 * initializers.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Helper for parsing nested config blobs from JSON.
 */
public abstract class JsonConfigHolder {
    
    /**
     * Defaults to an empty object so parseRaw never sees null when the key is absent.
     */
    public JSONObject rawJson = new JSONObject();
    public RefStringConfigAdNetworksDetails config;
    public final Gson gson = new GsonBuilder().create();

    public JsonConfigHolder(String key, JSONObject json) {
        if (json != null && json.optJSONObject(key) != null) {
            rawJson = json.optJSONObject(key);
        }
        load();
    }

    public RefStringConfigAdNetworksDetails getConfig() {
        return config;
    }

    public void load() {
        parseRaw();
    }

    public final void parseRaw() {
        JSONObject asObj = rawJson.optJSONObject("raw");
        if (asObj == null) {
            config = new RefStringConfigAdNetworksDetails();
            return;
        }
        // The nested object is turned back into JSON text for Gson.
        String json = asObj.toString();
        config = gson.fromJson(json, RefStringConfigAdNetworksDetails.class);
    }

}
