/*
 * Reads native-format network config. It takes the "native" section of the root JSON, runs the
 * base init, then parses that section's "data" object into a JSON details field.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class NativeAdNetworkConfig extends AdNetworkConfigBase {

    public RefJsonConfigAdNetworksDetails data;

    public NativeAdNetworkConfig(JSONObject rootJson) {
        super();
        if (rootJson != null && rootJson.optJSONObject("native") != null) {
            // When "native" is missing or is not an object, rootJson keeps whatever the base
            // constructor set.
            this.rootJson = rootJson.optJSONObject("native");
        }
        // init runs only after rootJson is chosen, so loadData reads from the chosen section.
        init();
    }
    @Override
    public void init() {
        super.init();
        // The base fields load before data.
        loadData();
    }

    public RefJsonConfigAdNetworksDetails getData() {
        return data;
    }

    public final void loadData() {
        JSONObject dataJson = rootJson.optJSONObject("data");
        // A missing or non-object "data" gives a default-constructed instance, so getData does not
        // return null after init.
        if (dataJson == null) {
            data = new RefJsonConfigAdNetworksDetails();
        } else {
            data = gson.fromJson(dataJson.toString(), RefJsonConfigAdNetworksDetails.class);
        }
    }
}
