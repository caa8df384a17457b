/*
 * Reads an ad network's "banner" object into the inherited rootJson and parses four of its entries
 * ("adv_vg", "adv", "urls", "max_adview") into generic detail objects exposed through getters.
 * init runs the base setup first and then the four loaders. Each loader reads only rootJson and
 * writes only its own field.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;

import org.json.JSONObject;

public class VungleBannerConfig extends AdNetworkConfigBase {

    public RefGenericConfigAdNetworksDetails advConfig;
    public RefGenericConfigAdNetworksDetails advVgConfig;

    public RefGenericConfigAdNetworksDetails maxAdviewConfig;

    public RefGenericConfigAdNetworksDetails urlsConfig;

    public VungleBannerConfig(JSONObject adNetworkConfig) {
        // rootJson is replaced only by a JSON object under "banner". Otherwise it keeps the value
        // it had before this constructor body ran.
        if (adNetworkConfig != null && adNetworkConfig.optJSONObject("banner") != null) {
            rootJson = adNetworkConfig.optJSONObject("banner");
        }
        init();
    }

    @Override
    public void init() {
        super.init();
        loadAdvVg();
        loadAdv();
        loadUrls();
        loadMaxAdview();
    }

    public RefGenericConfigAdNetworksDetails getAdvConfig() {
        return advConfig;
    }

    public RefGenericConfigAdNetworksDetails getAdvVgConfig() {
        return advVgConfig;
    }

    public RefGenericConfigAdNetworksDetails getMaxAdviewConfig() {
        return maxAdviewConfig;
    }

    public RefGenericConfigAdNetworksDetails getUrlsConfig() {
        return urlsConfig;
    }

    public final void loadAdv() {
        JSONObject advJson = rootJson.optJSONObject("adv");
        // A missing or non-object entry gives an empty details object instead of null. The other
        // three loaders do the same, so the four getters return non-null values after init.
        if (advJson == null) {
            advConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.advConfig = gson.fromJson(advJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void loadAdvVg() {
        // Reads the "adv_vg" key, which is separate from the "adv" key read by loadAdv.
        JSONObject advJson = rootJson.optJSONObject("adv_vg");
        if (advJson == null) {
            advVgConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.advVgConfig = gson.fromJson(advJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void loadMaxAdview() {
        JSONObject maxAdviewJson = rootJson.optJSONObject("max_adview");
        if (maxAdviewJson == null) {
            maxAdviewConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.maxAdviewConfig = gson.fromJson(maxAdviewJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public void loadUrls() {
        JSONObject urlsJson = rootJson.optJSONObject("urls");
        if (urlsJson == null) {
            urlsConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.urlsConfig = gson.fromJson(urlsJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

}
