/*
 * Reads the "rewarded" section of the root JSON. The base constructor fills the shared detail
 * fields through loadAll, and this subclass's override also parses the "data" entry into config.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class FyberRewardedConfig extends FyberAdConfig {

    /**
     * Keep this field without an initializer. The base constructor has already set it through
     * loadAll, and an initializer would run afterwards and overwrite it.
     */
    public RefJsonConfigAdNetworksDetails config;

    public FyberRewardedConfig(JSONObject data) {
        super(data, "rewarded");
    }

    @Override
    public void loadAll() {
        super.loadAll();
        parseConfig();
    }

    public final void parseConfig() {
        final JSONObject configObject = json.optJSONObject("data");
        // A missing or non-object "data" gives an empty instance, so config is never null once the
        // object is built.
        if (configObject == null) {
            config = new RefJsonConfigAdNetworksDetails();
            return;
        }
        this.config = gson.fromJson(configObject.toString(), RefJsonConfigAdNetworksDetails.class);
    }

}
