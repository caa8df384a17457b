/*
 * Reads interstitial network settings. The constructor narrows the root JSON to its "interstitial"
 * object when one exists. init then runs the base setup and parses the "raw" object into a details
 * model with Gson, or uses an empty model when "raw" is missing.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;

import org.json.JSONObject;

public class InterstitialConfig extends AdNetworkConfigBase {

    public RefStringConfigAdNetworksDetails details;

    public InterstitialConfig(JSONObject rootJson) {
        // When the key is absent, this.rootJson keeps whatever the base class holds. parseDetails
        // reads from it, so it must be non-null by then.
        if (rootJson != null && rootJson.optJSONObject("interstitial") != null) {
            this.rootJson = rootJson.optJSONObject("interstitial");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        parseDetails();
    }

    public RefStringConfigAdNetworksDetails getDetails() {
        return details;
    }

    public final void parseDetails() {
        JSONObject detailsJson = rootJson.optJSONObject("raw");
        if (detailsJson == null) {
            details = new RefStringConfigAdNetworksDetails();
        } else {
            details = gson.fromJson(detailsJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }
}
