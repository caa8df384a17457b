/*
 * Holds interstitial settings under the "interstitial" name. After the base load step, the
 * "max_adview" object of rawJson is mapped with Gson onto a RefGenericConfigAdNetworksDetails,
 * which getDetails returns.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class MintegralInterstitialConfig extends JsonConfigHolder {

    public RefGenericConfigAdNetworksDetails details;

    public MintegralInterstitialConfig(JSONObject config) {
        super("interstitial", config);
    }


    @Override
    public void load() {
        super.load();
        parseDetails();
    }

    public RefGenericConfigAdNetworksDetails getDetails() {
        return details;
    }

    public final void parseDetails() {
        JSONObject detailsJson = rawJson.optJSONObject("max_adview");
        // Without "max_adview", details becomes a default instance, so getDetails does not return
        // null once load has finished.
        if (detailsJson == null) {
            details = new RefGenericConfigAdNetworksDetails();
            return;
        }
        details = gson.fromJson(detailsJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
