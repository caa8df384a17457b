/*
 * Reads an IronSource banner config from the "banner" section, parsing both the shared "wv" part
 * and this class's own "raw" part into typed objects.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;

import org.json.JSONObject;

public class IronSourceBannerConfig extends AdNetworkConfigBase {

    public RefStringConfigAdNetworksDetails rawConfig;

    public IronSourceBannerConfig(JSONObject json){
        // If json or its "banner" object is missing, rootJson stays as the empty default, and both
        // parsed configs become empty instances.
        if (json != null && json.optJSONObject("banner") != null) {
            rootJson = json.optJSONObject("banner");
        }
        // init must run after rootJson is chosen, because both of its parses read rootJson.
        init();
    }

    @Override
    public void init() {
        super.init();
        // Runs after the generic parse, against the same rootJson.
        loadRawConfig();
    }

    public RefStringConfigAdNetworksDetails getRawConfig() {
        return rawConfig;
    }

    public final void loadRawConfig() {
        JSONObject json = rootJson.optJSONObject("raw");
        if (json == null) {
            rawConfig = new RefStringConfigAdNetworksDetails();
        } else {
            rawConfig = gson.fromJson(json.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }
}
