package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Reads the "rewarded" section into two network details objects. Both are set by the time the
 * constructor returns.
 */
public class FacebookRewardedConfig {
    public final Gson gson = new GsonBuilder().create();
    public JSONObject rewardedConfig = new JSONObject();
    public RefGenericConfigAdNetworksDetails genericNetworkDetails;
    public RefJsonConfigAdNetworksDetails jsonNetworkDetails;

    public FacebookRewardedConfig(JSONObject config) {
        // Without a "rewarded" key, rewardedConfig stays an empty object, so both parsers fall
        // back to default details.
        if (config != null && config.optJSONObject("rewarded") != null) {
            rewardedConfig = config.optJSONObject("rewarded");
        }
        parseAll();
    }

    /**
     * Returns the parsed AdView details as a generic object.
     *
     * @return adview network details
     */
    public RefGenericConfigAdNetworksDetails getGenericDetails() {
        return genericNetworkDetails;
    }

    /**
     * Returns the parsed Data details as a JSON-based object.
     *
     * @return json-based network details
     */
    public RefJsonConfigAdNetworksDetails getJsonDetails() {
        return jsonNetworkDetails;
    }

    /**
     * Parses the AdView details from JSON and maps it to a generic object.
     */
    public final void parseAdViewDetails() {
        JSONObject adviewObj = rewardedConfig.optJSONObject("adview");
        // A missing or non-object "adview" yields a default instance rather than null.
        if (adviewObj == null) {
            genericNetworkDetails = new RefGenericConfigAdNetworksDetails();
            return;
        }
        genericNetworkDetails = gson.fromJson(adviewObj.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    /**
     * Parses the Data details from JSON and maps it to a JSON-based object.
     */
    public final void parseDataDetails() {
        JSONObject dataObj = rewardedConfig.optJSONObject("data");
        // Same fallback as parseAdViewDetails, for a missing or non-object "data".
        if (dataObj == null) {
            jsonNetworkDetails = new RefJsonConfigAdNetworksDetails();
            return;
        }
        jsonNetworkDetails = gson.fromJson(dataObj.toString(), RefJsonConfigAdNetworksDetails.class);
    }

    /**
     * Parses both AdView and Data configurations.
     */
    public final void parseAll() {
        parseDataDetails();
        parseAdViewDetails();
    }
}
