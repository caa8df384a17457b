/*
 * Reads a rewarded tag configuration from the "interstitial" section of a config response. When
 * that section has no "tag" block, an empty details object is used instead.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class GamRewardedConfig extends AdNetworkConfigBase {

    public GamRewardedConfig(JSONObject configResponse) {
        // A null response or a missing "interstitial" section leaves rootJson as the base class
        // holds it.
        if (configResponse != null && configResponse.optJSONObject("interstitial") != null) {
            rootJson = configResponse.optJSONObject("interstitial");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        parseTagConfig();
    }

    public final void parseTagConfig() {
        JSONObject tagJson = rootJson.optJSONObject("tag");
        if (tagJson == null) {
            refJsonConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        refJsonConfig = gson.fromJson(tagJson.toString(), RefJsonConfigAdNetworksDetails.class);

    }
}
