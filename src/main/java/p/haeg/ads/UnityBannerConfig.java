/*
 * Builds typed configs from the "banner" section. The "wv", "cid", "tag" and "urls" sub-objects
 * are each read by Gson into a detail object, with a default-constructed one when absent. The
 * constructor picks banner and runs parseAll, so all four fields are set before any getter is
 * used.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class UnityBannerConfig {

    /**
     * The empty default keeps parsing possible when the input has no "banner" object.
     */
    public JSONObject banner = new JSONObject();
    public final Gson gson;
    /**
     * cid and tag use the string-details type; wv and urls use the generic type.
     */
    public RefStringConfigAdNetworksDetails cidConfig;
    public RefStringConfigAdNetworksDetails tagConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;
    public RefGenericConfigAdNetworksDetails urlsConfig;

    public UnityBannerConfig(JSONObject interstitialObject) {
        this.gson = new GsonBuilder().create();
        // A null input, or a missing or non-object "banner", keeps the default, so all four
        // configs come out default-constructed.
        if (interstitialObject != null) {
            if (interstitialObject.optJSONObject("banner") != null) {
                banner = interstitialObject.optJSONObject("banner");
            }
        }
        parseAll();
    }

    public RefStringConfigAdNetworksDetails getCidConfig() {
        return cidConfig;
    }

    public RefStringConfigAdNetworksDetails getTagConfig() {
        return tagConfig;
    }

    public RefGenericConfigAdNetworksDetails getUrlsConfig() {
        return urlsConfig;
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void parseCid() {
        JSONObject cid = banner.optJSONObject("cid");
        if (cid == null) {
            cidConfig = new RefStringConfigAdNetworksDetails();
        } else {
            // The object goes through its JSON text because Gson parses strings, not org.json
            // objects.
            cidConfig = gson.fromJson(cid.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * The steps do not depend on each other: each reads only banner and writes only its own field.
     */
    public final void parseAll() {
        parseWv();
        parseCid();
        parseTag();
        parseUrls();
    }

    public final void parseTag() {
        JSONObject tag = banner.optJSONObject("tag");
        if (tag == null) {
            tagConfig = new RefStringConfigAdNetworksDetails();
        } else {
            tagConfig = gson.fromJson(tag.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    public final void parseUrls() {
        JSONObject urls = banner.optJSONObject("urls");
        if (urls == null) {
            urlsConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            urlsConfig = gson.fromJson(urls.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseWv() {
        JSONObject wv = banner.optJSONObject("wv");
        if (wv == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            wvConfig = gson.fromJson(wv.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }
}
