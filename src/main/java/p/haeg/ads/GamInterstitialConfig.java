/*
 * The constructor sets rootJson only when an "interstitial" object exists, then runs init, which
 * runs the base setup before loadTag.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

/**
 * Interstitial settings taken from the "interstitial" key. The "tag" entry is parsed into the
 * inherited refJsonConfig.
 */
public class GamInterstitialConfig extends AdNetworkConfigBase {

    public GamInterstitialConfig(JSONObject adNetworkConfig) {
        if (adNetworkConfig != null && adNetworkConfig.optJSONObject("interstitial") != null) {
            rootJson = adNetworkConfig.optJSONObject("interstitial");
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
        if(tagJson == null) {
            refJsonConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        this.refJsonConfig = gson.fromJson(tagJson.toString(), RefJsonConfigAdNetworksDetails.class);
    }

}
