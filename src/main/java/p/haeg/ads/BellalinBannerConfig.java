/*
 * Reads the "banner" object from an ad network's JSON settings and uses Gson to turn six of its
 * entries ("wv", "ba", "raw", "cid", "lat", "res") into typed detail objects. The constructor
 * picks the banner object and then loadAll fills each field. Each loader reads only bannerJson and
 * writes only its own field, so their order does not matter. Generic entries and string entries
 * bind to two different details classes.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class BellalinBannerConfig {

    /**
     * Starts as an empty object so the loaders can call optJSONObject on it even when the input is
     * null or has no "banner" object. Each lookup then returns null, and every field gets an empty
     * details object.
     */
    public JSONObject bannerJson = new JSONObject();
    public RefGenericConfigAdNetworksDetails wvConfig;
    public RefGenericConfigAdNetworksDetails resConfig;
    public RefGenericConfigAdNetworksDetails baConfig;
    public RefStringConfigAdNetworksDetails cidConfig;
    public RefStringConfigAdNetworksDetails rawConfig;
    public RefStringConfigAdNetworksDetails latConfig;
    public final Gson gson = new GsonBuilder().create();

    /**
     * Only a JSON object under "banner" replaces the default. A string or array there is ignored,
     * because optJSONObject returns null for it.
     */
    public BellalinBannerConfig(JSONObject adNetworkConfig) {
        if (adNetworkConfig != null && adNetworkConfig.optJSONObject("banner") != null) {
            bannerJson = adNetworkConfig.optJSONObject("banner");
        }
        loadAll();
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void loadAll() {
        loadWvConfig();
        loadBaConfig();
        loadRawConfig();
        loadCidConfig();
        loadLatConfig();
        loadResConfig();
    }

    public final void loadResConfig() {
        JSONObject resJson = bannerJson.optJSONObject("res");
        // A missing entry, or one that is not a JSON object, gives a default-constructed details
        // object instead of null. The other five loaders follow the same pattern, so the fields
        // are non-null after construction.
        if (resJson == null) {
            resConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        // Round-trips through the JSON text so Gson can bind the org.json object onto the details
        // class.
        this.resConfig = gson.fromJson(resJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public void loadBaConfig() {
        JSONObject resJson = bannerJson.optJSONObject("ba");
        if (resJson == null) {
            baConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.baConfig = gson.fromJson(resJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void loadWvConfig() {
        JSONObject wvJson = bannerJson.optJSONObject("wv");
        if (wvJson == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.wvConfig = gson.fromJson(wvJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void loadRawConfig() {
        JSONObject rawJson = bannerJson.optJSONObject("raw");
        if (rawJson == null) {
            rawConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        this.rawConfig = gson.fromJson(rawJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void loadCidConfig() {
        JSONObject rawJson = bannerJson.optJSONObject("cid");
        if (rawJson == null) {
            cidConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        this.cidConfig = gson.fromJson(rawJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void loadLatConfig() {
        JSONObject rawJson = bannerJson.optJSONObject("lat");
        if (rawJson == null) {
            latConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        this.latConfig = gson.fromJson(rawJson.toString(), RefStringConfigAdNetworksDetails.class);
    }
}
