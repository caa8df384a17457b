/*
 * Builds banner ad settings from a JSON root. The constructor narrows to the "banner" object when
 * one is present, then init runs the base setup and maps the nested "tag" object onto a
 * RefJsonConfigAdNetworksDetails with Gson.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class JsonBannerConfig extends AdNetworkConfigBase {

    public JsonBannerConfig(JSONObject rootJson) {
        if (rootJson != null && rootJson.optJSONObject("banner") != null) {
            this.rootJson = rootJson.optJSONObject("banner");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        parseTagDetails();
    }

    public final void parseTagDetails() {
        JSONObject detailsJson = rootJson.optJSONObject("tag");
        // A missing "tag" object yields a default-constructed details object instead of leaving
        // refJsonConfig null.
        if (detailsJson == null) {
            refJsonConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        refJsonConfig = gson.fromJson(detailsJson.toString(), RefJsonConfigAdNetworksDetails.class);
    }
}
