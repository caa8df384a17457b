/*
 * Passes "rewarded" and the network JSON to JsonConfigHolder. After the base load, it parses the
 * "max_adview" entry of rawJson into one more details object.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class MintegralRewardedConfig extends JsonConfigHolder {

    public RefGenericConfigAdNetworksDetails maxAdviewConfig;

    public MintegralRewardedConfig(JSONObject adNetworkConfig) {
        super("rewarded", adNetworkConfig);
    }

    @Override
    public void load() {
        super.load();
        loadMaxAdview();
    }

    public RefGenericConfigAdNetworksDetails getMaxAdviewConfig() {
        return maxAdviewConfig;
    }

    public final void loadMaxAdview() {
        JSONObject maxAdviewJson = rawJson.optJSONObject("max_adview");
        // A missing or non-object entry gives an empty details object, so getMaxAdviewConfig is
        // non-null once load has run.
        if (maxAdviewJson == null) {
            maxAdviewConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.maxAdviewConfig = gson.fromJson(maxAdviewJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

}
