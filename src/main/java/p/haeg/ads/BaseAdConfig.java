/*
 * Holds four config sections of one ad format, each parsed with Gson from a JSON sub-object under
 * a format key such as "rewarded". The constructor narrows the input to obj[baseKey] and at once
 * runs all four loaders. A missing or non-object section gets a default-constructed details
 * object, so after construction no config field is null. For input {"rewarded":{"cid":{...}}} with
 * baseKey "rewarded", only cidConfig is parsed, and tag, urls and wv get defaults.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public abstract class BaseAdConfig {
    public RefStringConfigAdNetworksDetails cidConfig;
    public RefStringConfigAdNetworksDetails tagConfig;
    public RefGenericConfigAdNetworksDetails urlsConfig;
    public RefGenericConfigAdNetworksDetails webViewConfig;

    public final Gson gson = new GsonBuilder().create();
    /**
     * Stays an empty object when obj is null or lacks baseKey, so every loader takes its default
     * branch.
     */
    public JSONObject json = new JSONObject();

    public BaseAdConfig(JSONObject obj, String baseKey) {
        if (obj != null && obj.optJSONObject(baseKey) != null) {
            json = obj.optJSONObject(baseKey);
        }
        // The loaders are final and run from this constructor, before any subclass field
        // initializers. Each reads its own key and writes its own field, so their order carries no
        // dependency.
        loadAllConfigs();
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

    public RefGenericConfigAdNetworksDetails getWebViewConfig() {
        return webViewConfig;
    }

    public final void loadCidConfig() {
        JSONObject cidJson = json.optJSONObject("cid");
        if (cidJson == null) {
            cidConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        // Round-trips through a JSON string because Gson binds from text, not from an org.json
        // object.
        cidConfig = gson.fromJson(cidJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void loadAllConfigs() {
        loadCidConfig();
        loadTagConfig();
        loadUrlsConfig();
        loadWebViewConfig();
    }

    public final void loadTagConfig() {
        JSONObject cidJson = json.optJSONObject("tag");
        if (cidJson == null) {
            tagConfig = new RefStringConfigAdNetworksDetails();
            return;
        }
        tagConfig = gson.fromJson(cidJson.toString(), RefStringConfigAdNetworksDetails.class);
    }

    public final void loadUrlsConfig() {
        JSONObject urlsJs = json.optJSONObject("urls");
        if (urlsJs == null) {
            urlsConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        urlsConfig = gson.fromJson(urlsJs.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void loadWebViewConfig() {
        JSONObject wvJs = json.optJSONObject("wv");
        if (wvJs == null) {
            webViewConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        webViewConfig = gson.fromJson(wvJs.toString(), RefGenericConfigAdNetworksDetails.class);
    }

}
