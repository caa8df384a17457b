/*
 * Turns the "banner" section of a JSON config into typed detail objects, one each for the "event",
 * "data", "wv" and "view" sub-objects, using Gson. The constructor uses the "banner" object when
 * the input has one and otherwise keeps an empty object. It then calls parseAll, so all four
 * fields are set before any getter is read. A missing sub-object gives a default-constructed
 * detail object, not null. Any parse method can be called again to rebuild its field from the
 * current banner.
 */
package p.haeg.ads;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class AdConfig {

    /**
     * Starts as an empty object, so parsing still works when the input has no usable "banner"
     * object.
     */
    public JSONObject banner = new JSONObject();
    public final Gson gson;
    public RefStringConfigAdNetworksDetails event;
    public RefJsonConfigAdNetworksDetails data;
    public RefGenericConfigAdNetworksDetails wv;
    public RefGenericConfigAdNetworksDetails view;

    public AdConfig(JSONObject interstitialObject) {
        this.gson = new GsonBuilder().create();
        // A null input, or a "banner" value that is not an object, leaves the empty default in
        // place, so every sub-config falls back to its default.
        if (interstitialObject != null) {
            if (interstitialObject.optJSONObject("banner") != null) {
                banner = interstitialObject.optJSONObject("banner");
            }
        }
        parseAll();
    }

    public RefGenericConfigAdNetworksDetails getViewConfig() {
        return view;
    }

    public RefJsonConfigAdNetworksDetails getDataConfig() {
        return data;
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wv;
    }

    public final void parseView() {
        JSONObject viewObject = banner.optJSONObject("view");
        if (viewObject == null) {
            view = new RefGenericConfigAdNetworksDetails();
        } else {
            // The sub-object goes through its JSON text because Gson reads strings, not org.json
            // objects.
            view = gson.fromJson(viewObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseData() {
        JSONObject dataObject = banner.optJSONObject("data");
        if (dataObject == null) {
            data = new RefJsonConfigAdNetworksDetails();
        } else {
            data = gson.fromJson(dataObject.toString(), RefJsonConfigAdNetworksDetails.class);
        }

    }

    public final void parseEvent() {
        JSONObject eventObject = banner.optJSONObject("event");
        if (eventObject == null) {
            event = new RefStringConfigAdNetworksDetails();
        } else {
            event = gson.fromJson(eventObject.toString(), RefStringConfigAdNetworksDetails.class);
        }
    }

    /**
     * The calls do not depend on each other: each reads only banner and writes only its own field.
     */
    public final void parseAll() {
        parseEvent();
        parseData();
        parseWv();
        parseView();
    }

    public void parseWv() {
        JSONObject wvObject = banner.optJSONObject("wv");
        if (wvObject == null) {
            wv = new RefGenericConfigAdNetworksDetails();
        } else {
            wv = gson.fromJson(wvObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }
}
