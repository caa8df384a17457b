/*
 * Holds one ad network's JSON configuration in rootJson and turns parts of it into typed detail
 * objects with Gson. init parses the optional "wv" object into refGenericConfig, or creates an
 * empty instance if it is absent, so getGenericConfig is non-null after init. findCidAd goes
 * through the "cid" array and tries each entry's search settings against an ad object until one
 * yields a non-empty string. Subclasses set rootJson to their own section before calling init, so
 * every parse reads that section.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdNetworkConfigBase {

    public final Gson gson = new GsonBuilder().create();
    /**
     * Starts as an empty object, so the opt lookups below return null rather than failing when a
     * subclass never replaces it.
     */
    public JSONObject rootJson = new JSONObject();
    public RefStringConfigAdNetworksDetails refStringConfig;
    public RefJsonConfigAdNetworksDetails refJsonConfig;
    public RefGenericConfigAdNetworksDetails refGenericConfig;


    public void init() {
        parseGenericConfig();
    }

    public void parseGenericConfig() {
        // optJSONObject returns null both when "wv" is missing and when it is not an object, and
        // both cases get the default instance.
        JSONObject wvJson = rootJson.optJSONObject("wv");
        if (wvJson == null) {
            refGenericConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            refGenericConfig = gson.fromJson(wvJson.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public String findCidAd(Object ad, AdSdk adSdk, AdFormat adFormat) {
        try {
            // getJSONArray throws when "cid" is missing or is not an array; the catch below turns
            // that, and any entry that is not an object, into a null result.
            JSONArray jArray = rootJson.getJSONArray("cid");
            for (int i = 0; i < jArray.length(); i++) {
                String obj = jArray.getJSONObject(i).toString();
                // Each attempt overwrites refStringConfig, so after a full miss it holds the last
                // entry tried, and after a hit it holds the matching entry with its raw data set.
                refStringConfig = gson.fromJson(obj, RefStringConfigAdNetworksDetails.class);

                // The entry's key and ml settings are used together with the md value that entry
                // resolves for this SDK and ad format.
                ReflectionResult<String> rs = ObjectStringSearcher.searchFirst(ad, refStringConfig.getKey(), refStringConfig.getMl(), refStringConfig.getActualMd(adSdk, adFormat));
                if (rs != null && !TextUtils.isEmpty(rs.getObject())) {
                    refStringConfig.setCidRawData(rs.getObject());
                    return rs.getObject();
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    public RefStringConfigAdNetworksDetails getStringConfig() {
        return refStringConfig;
    }

    public RefJsonConfigAdNetworksDetails getJsonConfig() {
        return refJsonConfig;
    }

    public RefGenericConfigAdNetworksDetails getGenericConfig() {
        return refGenericConfig;
    }
}
