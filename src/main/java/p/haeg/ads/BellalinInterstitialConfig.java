/*
 * Turns the "interstitial" object of a network config into six typed detail fields keyed "wv",
 * "ba", "raw", "cid", "lat" and "res". The constructor picks the source object, and parseAll then
 * fills each field. Each parser reads only interstitialJson and writes only its own field, so
 * their order does not matter. Calling parseAll again rereads the same object and replaces all six
 * fields.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Reads six sections from the "interstitial" object of a config.
 */
public class BellalinInterstitialConfig {
    /**
     * One Gson instance with default settings is shared by all six parsers. It is set before the
     * constructor body runs, so parseAll can use it.
     */
    public final Gson gson = new GsonBuilder().create();
    /**
     * Starting as an empty object means the lookups never run on null. With no sections, every
     * lookup returns null and defaults are stored.
     */
    public JSONObject interstitialJson = new JSONObject();

    public RefGenericConfigAdNetworksDetails wvConfig;
    public RefGenericConfigAdNetworksDetails baConfig;
    public RefStringConfigAdNetworksDetails rawConfig;
    public RefStringConfigAdNetworksDetails cidConfig;
    public RefStringConfigAdNetworksDetails latConfig;
    public RefGenericConfigAdNetworksDetails resConfig;

    public BellalinInterstitialConfig(JSONObject json) {
        // When "interstitial" is absent, interstitialJson stays an empty object and every section
        // falls back to a default.
        if (json != null && json.optJSONObject("interstitial") != null) {
            // optJSONObject gives null for a key whose value is not an object, for example
            // "interstitial": 5, so the guard keeps the empty default in that case.
            this.interstitialJson = json.optJSONObject("interstitial");
        }
        // Runs from the constructor; parseBaConfig is not final, so a subclass override runs
        // before the subclass's fields are initialized.
        parseAll();
    }

    public final void parseAll() {
        parseWvConfig();
        parseBaConfig();
        parseRawConfig();
        parseCidConfig();
        parseLatConfig();
        parseResConfig();
    }

    public final void parseWvConfig() {
        JSONObject wvJson = interstitialJson.optJSONObject("wv");
        // Each parser gives a default instance when its section is missing, so none of the six
        // fields is null after construction.
        if (wvJson == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        // The org.json object is written back to text because Gson maps from a string here, not
        // from a JSONObject.
        wvConfig = gson.fromJson(wvJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public void parseBaConfig() {
        JSONObject baJson = interstitialJson.optJSONObject("ba");
        if (baJson == null) {
            baConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        baConfig = gson.fromJson(baJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    /**
     * The raw, cid and lat sections use the string-valued details model, while wv, ba and res use
     * the generic one.
     */
    public final void parseRawConfig() {
        JSONObject rawJson = interstitialJson.optJSONObject("raw");
        if (rawJson == null) {
            rawConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        rawConfig = gson.fromJson(rawJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void parseCidConfig() {
        JSONObject cidJson = interstitialJson.optJSONObject("cid");
        if (cidJson == null) {
            cidConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        cidConfig = gson.fromJson(cidJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void parseLatConfig() {
        JSONObject latJson = interstitialJson.optJSONObject("lat");
        if (latJson == null) {
            latConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        latConfig = gson.fromJson(latJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void parseResConfig() {
        JSONObject resJson = interstitialJson.optJSONObject("res");
        if (resJson == null) {
            resConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        resConfig = gson.fromJson(resJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
