/*
 * Maps the "tag" object inside the "interstitial" section of remote configuration to a detail
 * model, using an empty model when that object is absent.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class InterstitialTagConfig extends AdNetworkConfigBase {

    public InterstitialTagConfig(JSONObject remoteConfig) {
        // When the config or the section is missing, rootJson keeps its inherited value, and init
        // reads "tag" from that.
        if (remoteConfig != null && remoteConfig.optJSONObject("interstitial") != null) {
            this.rootJson = remoteConfig.optJSONObject("interstitial");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        parseTagConfig();
    }

    public final void parseTagConfig() {
        JSONObject obj = rootJson.optJSONObject("tag");
        if (obj == null) {
            refJsonConfig = new RefJsonConfigAdNetworksDetails();
        } else {
            refJsonConfig = gson.fromJson(obj.toString(), RefJsonConfigAdNetworksDetails.class);
        }
    }
}
