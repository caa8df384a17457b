/*
 * Pulls the creative id of an interstitial bid out of a string stored inside the ad object. The
 * lookup key is a pattern from the configuration adapter filled with the ad unit id. The matching
 * string is read as JSON, its URL-encoded "adMarkup" is decoded and parsed, and the first entry of
 * seatbid.bid supplies the id. The parsed bid is kept until reset, and reload fetches the adapter
 * again from AdapterManager.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceInterstitialBidParser implements AdPayload<Object> {
    public InterstitialConfig adProvider;
    public JSONObject bidJson;
    public final String adUnitId;
    public String creativeId = null;
    public final AdSdk sdk;
    public final AdFormat format;

    public IronSourceInterstitialBidParser(InterstitialConfig bidDetailsProvider, AdSdk sdk, AdFormat format, String adUnitId) {
        this.adProvider = bidDetailsProvider;
        this.sdk = sdk;
        this.format = format;
        this.adUnitId = adUnitId;
    }

    /**
     * Reads the ad markup kept in the ad object and parses the creative id of its first bid
     */
    public void parseBid(WeakReference<Object> viewRef) {
        // Once a bid has been parsed, later calls keep it and skip the search.
        if (bidJson != null) return;
        try {

            // The key is built with String.format; for example, a pattern such as "%s_bid" with
            // unit id "123" becomes "123_bid".
            String key = String.format(adProvider.getDetails().getKey(), adUnitId);
            ReflectionResult<String> mediaSource = ObjectStringSearcher.searchFirstOrNull(viewRef.get(), key, adProvider.getDetails().getActualMd(sdk, format));

            // When no string matches, both fields stay unset, so a later call searches again.
            if (mediaSource == null) return;

            JSONObject bidResponse = new JSONObject(mediaSource.getObject());
            String adMarkup = URLDecoder.decode(bidResponse.optString("adMarkup"), "utf-8");
            if (!TextUtils.isEmpty(adMarkup)) {
                JSONObject adMarkupJson = new JSONObject(adMarkup);
                if (adMarkupJson.has("seatbid") && adMarkupJson.getJSONObject("seatbid").has("bid")) {
                    JSONArray bidArray = adMarkupJson.getJSONObject("seatbid").getJSONArray("bid");
                    if (bidArray.length() > 0) {
                        bidJson = bidArray.getJSONObject(0);
                        // "creativeId" wins when present; otherwise "crid" is used, and optString
                        // yields an empty string when that is missing too.
                        if (bidJson.has("creativeId"))
                            creativeId = bidJson.getString("creativeId");
                        else
                            creativeId = bidJson.optString("crid");
                    }
                }
            }


        } catch (JSONException | UnsupportedEncodingException jsonException) {
        }

    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Method for release all data and references
     */
    public void reset() {
        bidJson = null;
        creativeId = null;
    }


    public final void loadAdapter() {
        adProvider = (InterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.INTERSTITIAL);
    }

    public void reload() {
        loadAdapter();
    }

    @Override
    public Object getPayload() {
        return null;
    }
}
