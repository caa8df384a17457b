/*
 * Loads the Mintegral banner config from the "banner" section and parses its "wv" block into
 * RefGenericConfigAdNetworksDetails. An empty instance stands in when that block is missing, so
 * getAdConfig returns a value once load has run.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class MintegralBannerConfig extends JsonConfigHolder {

    public RefGenericConfigAdNetworksDetails adConfig;

    public MintegralBannerConfig(JSONObject configResponse) {
        super("banner", configResponse);
    }

    @Override
    public void load() {
        super.load();
        parseWebViewConfig();
    }

    public RefGenericConfigAdNetworksDetails getAdConfig() {
        return adConfig;
    }

    public void parseWebViewConfig() {
        JSONObject webViewConfig = rawJson.optJSONObject("wv");
        if (webViewConfig == null) {
            adConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        adConfig = gson.fromJson(webViewConfig.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
