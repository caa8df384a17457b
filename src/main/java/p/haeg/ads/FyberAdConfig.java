/*
 * Holds one ad network's per-field config details. The constructor picks the section named by
 * adNetworkJsonKey, then loadAll runs one loader per field. Each loader turns the matching
 * sub-object into a details instance with the shared Gson, or uses a default-constructed one when
 * it is absent. The getters return whatever the loaders stored.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public abstract class FyberAdConfig {

    /**
     * Each details field is filled by its own loader and is non-null once loadAll has run.
     */
    public RefStringConfigAdNetworksDetails adType;
    public RefStringConfigAdNetworksDetails cid;
    public RefStringConfigAdNetworksDetails fs;
    public RefStringConfigAdNetworksDetails resId;
    public RefStringConfigAdNetworksDetails tagHtml;
    public RefStringConfigAdNetworksDetails tagVast;
    public RefStringConfigAdNetworksDetails tagVastEs;
    public RefStringConfigAdNetworksDetails unitId;
    public RefStringConfigAdNetworksDetails unitType;
    public RefGenericConfigAdNetworksDetails wv;
    /**
     * The network's own section, not the root object; every loader reads keys from here.
     */
    public JSONObject json;
    /**
     * A single Gson instance is shared by all loaders for converting sub-objects.
     */
    public final Gson gson = new GsonBuilder().create();
    /**
     * Loaded like the other fields, but this class has no getter for it.
     */
    public RefStringConfigAdNetworksDetails tagHtmlView;

    public FyberAdConfig(JSONObject rootJson, String adNetworkJsonKey) {
        // An empty object is the fallback when rootJson is null or has no object under the key, so
        // every loader finds no entry and uses defaults.
        json = new JSONObject();
        // A value under the key that is not a JSON object also yields null from optJSONObject, so
        // it falls back the same way a missing key does.
        if (rootJson != null && rootJson.optJSONObject(adNetworkJsonKey) != null) {
            json = rootJson.optJSONObject(adNetworkJsonKey);
        }
        // loadAll is not final, so a subclass override runs here, before that subclass's own field
        // initializers have run.
        loadAll();
    }

    /**
     * The getters return the instances loadAll stored, with no reloading or copying.
     */
    public RefStringConfigAdNetworksDetails getAdType() {
        return adType;
    }

    public RefStringConfigAdNetworksDetails getCid() {
        return cid;
    }

    public RefStringConfigAdNetworksDetails getFs() {
        return fs;
    }

    public RefStringConfigAdNetworksDetails getResId() {
        return resId;
    }

    public RefStringConfigAdNetworksDetails getTagHtml() {
        return tagHtml;
    }

    public RefStringConfigAdNetworksDetails getTagVast() {
        return tagVast;
    }

    public RefStringConfigAdNetworksDetails getTagVastEs() {
        return tagVastEs;
    }

    public RefStringConfigAdNetworksDetails getUnitId() {
        return unitId;
    }

    public RefStringConfigAdNetworksDetails getUnitType() {
        return unitType;
    }

    public RefGenericConfigAdNetworksDetails getWv() {
        return wv;
    }

    public final void loadAdType() {
        // optJSONObject yields null both for a missing key and for a non-object value:
        // {"adType":"x"} gets the default, while {"adType":{...}} is parsed.
        JSONObject adTypeJson = json.optJSONObject("adType");
        if (adTypeJson == null) {
            adType = new RefStringConfigAdNetworksDetails();
        } else {
            // The sub-object goes through its JSON text into Gson. A value Gson cannot map throws
            // an unchecked exception that nothing here catches, so it leaves the constructor.
            adType = gson.fromJson(adTypeJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern as loadAdType, for the "cid" key.
     */
    public final void loadCid() {
        JSONObject cidJson = json.optJSONObject("cid");
        if (cidJson == null) {
            cid = new RefStringConfigAdNetworksDetails();
        } else {
            cid = gson.fromJson(cidJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "fs" key.
     */
    public final void loadFs() {
        JSONObject fsJson = json.optJSONObject("fs");
        if (fsJson == null) {
            fs = new RefStringConfigAdNetworksDetails();
        } else {
            fs = gson.fromJson(fsJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Each loader reads only json and writes only its own field, so their order does not change
     * the result.
     */
    public void loadAll() {
        loadWv();
        loadUnitType();
        loadAdType();
        loadUnitId();
        loadFs();
        loadTagHtml();
        loadTagHtmlView();
        loadTagVast();
        loadTagVastEs();
        loadCid();
        loadResId();
    }

    /**
     * Same pattern, for the "resId" key.
     */
    public final void loadResId() {
        JSONObject resIdJson = json.optJSONObject("resId");
        if (resIdJson == null) {
            resId = new RefStringConfigAdNetworksDetails();
        } else {
            resId = gson.fromJson(resIdJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "tagHtml" key.
     */
    public final void loadTagHtml() {
        JSONObject tagHtmlJson = json.optJSONObject("tagHtml");
        if (tagHtmlJson == null) {
            tagHtml = new RefStringConfigAdNetworksDetails();
        } else {
            tagHtml = gson.fromJson(tagHtmlJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "tagHtmlView" key.
     */
    public final void loadTagHtmlView() {
        JSONObject tagHtmlViewJson = json.optJSONObject("tagHtmlView");
        if (tagHtmlViewJson == null) {
            tagHtmlView = new RefStringConfigAdNetworksDetails();
        } else {
            tagHtmlView = gson.fromJson(tagHtmlViewJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "tagVast" key.
     */
    public final void loadTagVast() {
        JSONObject tagVastJson = json.optJSONObject("tagVast");
        if (tagVastJson == null) {
            tagVast = new RefStringConfigAdNetworksDetails();
        } else {
            tagVast = gson.fromJson(tagVastJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "tagVastEs" key.
     */
    public final void loadTagVastEs() {
        JSONObject tagVastEsJson = json.optJSONObject("tagVastEs");
        if (tagVastEsJson == null) {
            tagVastEs = new RefStringConfigAdNetworksDetails();
        } else {
            tagVastEs = gson.fromJson(tagVastEsJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "unitId" key.
     */
    public final void loadUnitId() {
        JSONObject unitIdJson = json.optJSONObject("unitId");
        if (unitIdJson == null) {
            unitId = new RefStringConfigAdNetworksDetails();
        } else {
            unitId = gson.fromJson(unitIdJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, for the "unitType" key.
     */
    public final void loadUnitType() {
        JSONObject unitTypeJson = json.optJSONObject("unitType");
        if (unitTypeJson == null) {
            unitType = new RefStringConfigAdNetworksDetails();
        } else {
            unitType = gson.fromJson(unitTypeJson.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * Same pattern, but "wv" maps to the generic details type rather than the string one.
     */
    public final void loadWv() {
        JSONObject wvJson = json.optJSONObject("wv");
        if (wvJson == null) {
            wv = new RefGenericConfigAdNetworksDetails();
        } else {
            wv = gson.fromJson(wvJson.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }
}
