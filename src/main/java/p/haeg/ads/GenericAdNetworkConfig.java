/*
 * Reads the "interstitial" section of remote configuration through the base class, then maps its
 * "wv" and "data" objects to detail models with Gson. A missing object yields an empty default
 * model, so neither field is null once initialize has run.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class GenericAdNetworkConfig extends AdNetworkConfig {
    public RefGenericConfigAdNetworksDetails dataConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;

    public GenericAdNetworkConfig(JSONObject remoteConfig) {
        super(remoteConfig, "interstitial");
    }

    @Override
    public void initialize() {
        // Runs before the two parse calls, which read the inherited config and gson fields.
        super.initialize();
        parseWvConfig();
        parseDataConfig();
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void parseDataConfig() {
        JSONObject obj = config.optJSONObject("data");
        if (obj == null) {
            dataConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            dataConfig = gson.fromJson(obj.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseWvConfig() {
        JSONObject obj = config.optJSONObject("wv");
        if (obj == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            wvConfig = gson.fromJson(obj.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

}
