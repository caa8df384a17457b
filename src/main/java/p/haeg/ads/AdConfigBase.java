/*
 * Parses one section of a JSON configuration, chosen by key, into three detail objects for its
 * "wv", "adv" and "urls" sub-objects using Gson. The constructor picks the section, keeps an empty
 * JSONObject when the configuration is null or has no object under the key, and then calls
 * parseAllConfigs, so all three fields are filled before the constructor returns. A missing
 * sub-object yields a default-constructed instance rather than null.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public abstract class AdConfigBase {

    public JSONObject config;
    public RefGenericConfigAdNetworksDetails advConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;
    public RefGenericConfigAdNetworksDetails urlsConfig;
    public final Gson gson;


    public AdConfigBase(JSONObject configuration, String key) {
        // Starts empty so the parse methods can call optJSONObject on it even when no section was
        // found.
        config = new JSONObject();
        // Must be created before parseAllConfigs runs, since every parser uses it.
        gson = new GsonBuilder().create();
        // optJSONObject gives null both for a missing key and for a non-object value, so
        // {"banner": "x"} keeps the empty default.
        if (configuration != null && configuration.optJSONObject(key) != null) {
            config = configuration.optJSONObject(key);
        }
        // Runs inside the superclass constructor, before any subclass field initializers; the
        // parsers are final and touch only this class's fields.
        parseAllConfigs();
    }

    public RefGenericConfigAdNetworksDetails getAdvConfig() {
        return this.advConfig;
    }

    public final void parseAdvConfig() {
        JSONObject adv = config.optJSONObject("adv");

        if (adv == null) {
            advConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        // Gson cannot read an org.json object directly, so the sub-object is turned back into text
        // first; keys that match no field are ignored by Gson.
        advConfig = gson.fromJson(adv.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void parseAllConfigs() {
        // The three parsers read different keys and write separate fields, so their order does not
        // change the result.
        parseWvConfig();
        parseAdvConfig();
        parseUrlsConfig();
    }

    public final void parseUrlsConfig() {
        JSONObject urls = config.optJSONObject("urls");

        if (urls == null) {
            urlsConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        urlsConfig = gson.fromJson(urls.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void parseWvConfig() {
        JSONObject wv = config.optJSONObject("wv");

        if (wv == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        wvConfig = gson.fromJson(wv.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
