/*
 * Follows the same pattern with two sections. The constructor picks the "banner" object or keeps
 * an empty one, then parseAll fills dataConfig from "data" and wvConfig from "wv" through Gson. An
 * absent section gives a default-constructed object, so both getters return a value after
 * construction.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class AdDataConfig {

    public JSONObject banner = new JSONObject();
    public final Gson gson;
    public RefJsonConfigAdNetworksDetails dataConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;

    public AdDataConfig(JSONObject interstitialObject) {
        this.gson = new GsonBuilder().create();
        if (interstitialObject != null) {
            if (interstitialObject.optJSONObject("banner") != null) {
                banner = interstitialObject.optJSONObject("banner");
            }
        }
        // This call must come after banner is chosen, because both parse methods read it.
        parseAll();
    }

    public RefJsonConfigAdNetworksDetails getDataConfig() {
        return dataConfig;
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void parseData() {
        JSONObject data = banner.optJSONObject("data");
        if (data == null) {
            dataConfig = new RefJsonConfigAdNetworksDetails();
        } else {
            // The object is turned into text first because Gson parses JSON strings, not org.json
            // objects.
            dataConfig = gson.fromJson(data.toString(), RefJsonConfigAdNetworksDetails.class);
        }
    }

    public final void parseAll() {
        parseData();
        parseWv();
    }

    public final void parseWv() {
        JSONObject wv = banner.optJSONObject("wv");
        if (wv == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            wvConfig = gson.fromJson(wv.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }
}
