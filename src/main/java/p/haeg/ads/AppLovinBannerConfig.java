/*
 * Turns a JSON config into three typed ad-network detail objects for banner ads. The constructor
 * narrows the input to its "banner" child object when there is one, then parseAll fills the
 * webview, tag and MAX ad view fields from the "wv", "tag" and "max_adview" children using Gson. A
 * missing child yields a default-constructed object instead of null.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class AppLovinBannerConfig {
    public JSONObject bannerJson = new JSONObject();
    public final Gson gson = new GsonBuilder().create();
    
    public RefGenericConfigAdNetworksDetails maxAdViewConfig;
    public RefJsonConfigAdNetworksDetails tagConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;
    
    public AppLovinBannerConfig(JSONObject bannerJson) {
        // A null input, or one without a "banner" object, leaves bannerJson as the empty object,
        // so every parse step falls back to defaults.
        if (bannerJson != null && bannerJson.optJSONObject("banner") != null) {
            this.bannerJson = bannerJson.optJSONObject("banner");
        }
        parseAll();
    }
    
    public RefGenericConfigAdNetworksDetails getMaxAdViewConfig() {
        return maxAdViewConfig;
    }
    
    public RefJsonConfigAdNetworksDetails getTagConfig() {
        return tagConfig;
    }
    
    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }
    
    /**
     * The three steps are independent: each reads only bannerJson and writes only its own field.
     * Calling this again re-parses the current bannerJson and replaces all three fields.
     */
    public final void parseAll() {
        parseWv();
        parseTag();
        parseMaxAdView();
    }
    
    public final void parseWv() {
        JSONObject json = bannerJson.optJSONObject("wv");
        if (json == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        // The child is turned back into a string because Gson reads JSON text, not org.json
        // objects.
        wvConfig = gson.fromJson(json.toString(), RefGenericConfigAdNetworksDetails.class);
    }
    
    public final void parseTag() {
        JSONObject json = bannerJson.optJSONObject("tag");
        if (json == null) {
            tagConfig = new RefJsonConfigAdNetworksDetails();
            return;
        }
        tagConfig = gson.fromJson(json.toString(), RefJsonConfigAdNetworksDetails.class);
    }
    
    public final void parseMaxAdView() {
        JSONObject json = bannerJson.optJSONObject("max_adview");
        if (json == null) {
            maxAdViewConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        maxAdViewConfig = gson.fromJson(json.toString(), RefGenericConfigAdNetworksDetails.class);
    }
}
