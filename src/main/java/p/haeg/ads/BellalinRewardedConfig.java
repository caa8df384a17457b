/*
 * Turns the "rewarded" section of a network configuration JSON into six detail objects, one per
 * sub-key, using Gson. The constructor picks that section, falling back to an empty object when
 * the input is null or has no "rewarded" object, and then parseAll fills every field. Each parser
 * reads its own key from config. When that key is missing or is not an object, the parser stores a
 * newly built empty details object, so none of the six fields is null after construction. The
 * parsers can be called again after config is replaced, to refresh the fields.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class BellalinRewardedConfig {
    public JSONObject config;

    public RefStringConfigAdNetworksDetails rawConfig;
    public RefGenericConfigAdNetworksDetails responseConfig;
    /**
     * Field initializers run before the constructor body, so this is ready when parseAll uses it
     * from the constructor.
     */
    public final Gson gson = new GsonBuilder().create();
    public RefStringConfigAdNetworksDetails clickIdConfig;
    public RefStringConfigAdNetworksDetails latencyConfig;
    public RefGenericConfigAdNetworksDetails bannerConfig;
    public RefGenericConfigAdNetworksDetails webViewConfig;

    public BellalinRewardedConfig(JSONObject configJson) {
        config = new JSONObject();
        // A "rewarded" value that is not a JSON object is ignored. For example, {"rewarded": "x"}
        // leaves config as an empty object and every field at its empty default.
        if (configJson != null && configJson.optJSONObject("rewarded") != null) {
            config = configJson.optJSONObject("rewarded");
        }
        parseAll();
    }

    public void parseBanner() {
        JSONObject bannerJson = config.optJSONObject("ba");
        if(bannerJson == null){
            bannerConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        // Gson maps the object's fields by name. A value of the wrong type makes fromJson throw,
        // and that exception propagates out of the constructor.
        bannerConfig = gson.fromJson(bannerJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void parseClickId() {
        JSONObject latencyJson = config.optJSONObject("cid");
        if(latencyJson == null){
            clickIdConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        clickIdConfig = gson.fromJson(latencyJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void parseLatency() {
        JSONObject latencyJson = config.optJSONObject("lat");
        if(latencyJson == null){
            latencyConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        latencyConfig = gson.fromJson(latencyJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void parseAll() {
        parseWebView();
        parseBanner();
        parseRaw();
        parseClickId();
        parseLatency();
        parseResponse();
    }

    public final void parseRaw() {
        JSONObject rawJson = config.optJSONObject("raw");
        if(rawJson == null){
            rawConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        rawConfig = gson.fromJson(rawJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void parseResponse() {
        JSONObject responseJson = config.optJSONObject("res");
        if(responseJson == null){
            responseConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        responseConfig = gson.fromJson(responseJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void parseWebView() {
        JSONObject templateJson = config.optJSONObject("wv");
        if(templateJson == null){
            webViewConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        webViewConfig = gson.fromJson(templateJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
