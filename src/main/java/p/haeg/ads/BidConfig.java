/*
 * Holds banner settings read from the "banner" object of an ad network's JSON. The "wv" and
 * "listener" entries become typed details at construction, while the "cid" array is read again on
 * each resolveCreativeUrl call. That method tries each "cid" entry in order and searches the given
 * object graph for strings using the entry's key and limits. It returns the first value that the
 * entry's regular expression extracts.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidConfig {

    /**
     * Empty by default so the loaders and resolveCreativeUrl work on an empty object when no
     * "banner" object is given.
     */
    public JSONObject bannerJson = new JSONObject();
    public RefGenericConfigAdNetworksDetails listenerDetails;
    public RefStringConfigAdNetworksDetails listenerConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;
    public final Gson gson = new GsonBuilder().create();

    public BidConfig(JSONObject adNetworkConfig) {
        if (adNetworkConfig != null && adNetworkConfig.optJSONObject("banner") != null) {
            bannerJson = adNetworkConfig.optJSONObject("banner");
        }
        loadAll();
    }

    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    public final void loadAll() {
        loadWv();
        loadListener();
    }

    public final void loadListener() {
        JSONObject listenerJson = bannerJson.optJSONObject("listener");
        if (listenerJson == null) {
            listenerDetails = new RefGenericConfigAdNetworksDetails();
            return;
        }
        // A missing or non-object "listener" gives an empty details object. getListenerConfig
        // returns this field, not listenerConfig.
        this.listenerDetails = gson.fromJson(listenerJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public final void loadWv() {
        JSONObject wvJson = bannerJson.optJSONObject("wv");
        if (wvJson == null) {
            wvConfig = new RefGenericConfigAdNetworksDetails();
            return;
        }
        this.wvConfig = gson.fromJson(wvJson.toString(), RefGenericConfigAdNetworksDetails.class);
    }

    public String resolveCreativeUrl(Object rootObject, AdSdk adSdk, AdFormat adFormat) {
        try {
            // getJSONArray throws JSONException when "cid" is missing or not an array, and
            // getJSONObject throws when an element is not an object. The catch below then ends the
            // whole search and returns null, skipping any remaining entries.
            JSONArray cidArr = bannerJson.getJSONArray("cid");
            for (int i = 0; i < cidArr.length(); i++) {
                // Overwritten by each entry tried, so after a call it holds the last entry read.
                listenerConfig = gson.fromJson(cidArr.getJSONObject(i).toString(), RefStringConfigAdNetworksDetails.class);
                Set<ReflectionResult<String>> creativeUrlList = ObjectStringSearcher.searchAll(
                        rootObject,
                        listenerConfig.getKey(),
                        listenerConfig.getMl(),
                        listenerConfig.getActualMd(adSdk, adFormat)
                );
                for (ReflectionResult<String> adMediaSource : creativeUrlList) {
                    String creativeUrl = adMediaSource.getObject();
                    creativeUrl = extractMatch(creativeUrl, listenerConfig.getReg());
                    // The first non-empty extract wins. A null from extractMatch means no match,
                    // and the loop moves on to the next found string.
                    if (!TextUtils.isEmpty(creativeUrl)) {
                        return creativeUrl;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Returns the text of the first match after its first '=', with single quotes removed. For
     * example, the match "src='a.html'" gives "a.html", and "k=x=y" gives "x=y". The match must
     * contain '=', because index 1 of the split result is read.
     */
    public final String extractMatch(String html, String regStr) {
        Pattern htmlPattern = Pattern.compile(regStr);
        Matcher m = htmlPattern.matcher(html);
        if (m.find() && m.group() != null) {
            String iframeSrc = m.group(0);
            iframeSrc = iframeSrc.split("=", 2)[1];
            iframeSrc = iframeSrc.replace("'", "");
            return iframeSrc;
        }
        return null;
    }

    public RefGenericConfigAdNetworksDetails getListenerConfig() {
        return listenerDetails;
    }
}
