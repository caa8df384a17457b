/*
 * Maps the "raw" object inside the "rewarded" section of remote configuration to a string-config
 * detail model with Gson. Without that section rewardedJson stays an empty object, so parsing
 * still runs and yields an empty model, and construction always leaves rawConfig set.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class IronSourceRewardedConfig {
    public final Gson gson = new GsonBuilder().create();

    public JSONObject rewardedJson = new JSONObject();
    public RefStringConfigAdNetworksDetails rawConfig;

    public IronSourceRewardedConfig(JSONObject remoteConfig) {
        if (remoteConfig != null && remoteConfig.optJSONObject("rewarded") != null) {
            this.rewardedJson = remoteConfig.optJSONObject("rewarded");
        }
        load();
    }

    public RefStringConfigAdNetworksDetails getConfig() {
        return rawConfig;
    }

    public void load() {
        parseRawConfig();
    }


    public final void parseRawConfig() {
        JSONObject obj = rewardedJson.optJSONObject("raw");
        if (obj == null) {
            rawConfig = new RefStringConfigAdNetworksDetails();
        } else {
            rawConfig = gson.fromJson(obj.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }
}
