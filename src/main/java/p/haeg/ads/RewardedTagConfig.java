/*
 * The constructor sets rootJson only when a "rewarded" object exists, then runs init, which runs
 * the base setup before loadTag.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

/**
 * Rewarded settings taken from the "rewarded" key. The "tag" entry is parsed into the inherited
 * refJsonConfig.
 */
public class RewardedTagConfig extends AdNetworkConfigBase {

    public RewardedTagConfig(JSONObject adNetworkConfig) {
        if (adNetworkConfig != null && adNetworkConfig.optJSONObject("rewarded") != null) {
            rootJson = adNetworkConfig.optJSONObject("rewarded");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        loadTag();
    }

    public final void loadTag() {
        JSONObject tagJson = rootJson.optJSONObject("tag");
        // A missing or non-object "tag" gives an empty details object, so this loader never leaves
        // refJsonConfig null.
        if (tagJson == null) {
            refJsonConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        this.refJsonConfig = gson.fromJson(tagJson.toString(), RefJsonConfigAdNetworksDetails.class);
    }

}
