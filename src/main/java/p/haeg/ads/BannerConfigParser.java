/*
 * Reads the "banner" section of a network config and maps its "tag" object into refJsonConfig
 * through the base class's Gson instance; construction runs the base init and then this parse.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class BannerConfigParser extends AdNetworkConfigBase {

    public BannerConfigParser(JSONObject config) {
        if (config != null && config.optJSONObject("banner") != null) {
            rootJson = config.optJSONObject("banner");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        parseTagDetails();
    }

    /**
     * Parses the Tag details from JSON and maps it to a JSON-based object.
     */
    public final void parseTagDetails() {
        JSONObject dataObj = rootJson.optJSONObject("tag");
        // A missing "tag" yields an empty details object, so refJsonConfig is not left null after
        // parsing.
        if (dataObj == null) {
            refJsonConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        refJsonConfig = gson.fromJson(dataObj.toString(), RefJsonConfigAdNetworksDetails.class);
    }
}
