/*
 * Reads the rewarded section of a network config and, after the base class has initialized, parses
 * its "wv" and "data" objects into two detail objects with Gson.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class AppLovinRewardedConfig extends AdNetworkConfig {

    public RefGenericConfigAdNetworksDetails webViewConfig;
    public RefGenericConfigAdNetworksDetails dataConfig;


    public AppLovinRewardedConfig(JSONObject json) {
        super(json, "rewarded");
    }

    @Override
    public void initialize() {
        // Runs first because the parsers below read config and gson set up by the base class.
        super.initialize();
        parseWebViewConfig();
        parseDataConfig();
    }

    public RefGenericConfigAdNetworksDetails getWebViewConfig() {
        return webViewConfig;
    }

    public final void parseDataConfig() {
        JSONObject object = config.optJSONObject("data");
        // A missing or non-object "data" entry yields an empty default rather than null, so
        // readers need no null check.
        if (object == null) {
            dataConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            String dataConfigJson = object.toString();

            dataConfig =
                    gson.fromJson(
                            dataConfigJson,
                            RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseWebViewConfig() {
        // Same fallback as parseDataConfig, for the "wv" entry.
        JSONObject object = config.optJSONObject("wv");

        if (object == null) {
            webViewConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            String wvConfigJson = object.toString();

            webViewConfig = gson.fromJson(
                    wvConfigJson,
                    RefGenericConfigAdNetworksDetails.class);
        }
    }

}
