/*
 * Copies mediation details from ad responses into an AdInfo. passMediationCredentials copies the
 * credentials of the adapter that served a Google Mobile Ads response. forwardBiddingWinner copies
 * the buyer network id of the winning bidder, taken from JSON found in an AdMob response.
 */
package p.haeg.ads;

import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationResponseUtils {

    /**
     * Compares each adapter response's class name with the serving adapter's class name and stores
     * the credentials of the first match; with no match the bundle is left unset.
     */
    public static void passMediationCredentials(ResponseInfo response, AdInfo adInfo) {
        if (response == null || response.getAdapterResponses() == null)
            return;

        String adapter = response.getMediationAdapterClassName();
        for (final AdapterResponseInfo r : response.getAdapterResponses()) {
            // A null serving adapter name matches no entry, so nothing is copied.
            if (r.getAdapterClassName().equals(adapter)) {
                adInfo.setBundle(r.getCredentials());
                break;
            }
        }
    }

    public static void forwardBiddingWinner(Object response, AdInfo adInfo, String adapter) {
        // The adapter name must contain "admobadapter" in any letter case; for example
        // "AdMobAdapter" passes.
        if (response == null || !adapter.toLowerCase().contains("admobadapter")) {
            return;
        }
        try {
            // The first string that ObjectStringSearcher finds for "external_label" at depth 5 is
            // parsed as a JSON object.
            ReflectionResult<String> jsonObj = ObjectStringSearcher.searchFirstOrNull(response, "external_label", 5);

            if (jsonObj == null || jsonObj.getObject() == null) {
                return;
            }
            JSONObject jsonData = new JSONObject(jsonObj.getObject());

            if (!jsonData.has("bidding_data")) {
                return;
            }

            JSONArray biddingNetworks = jsonData.getJSONArray("bidding_data");

            for (int i = 0; i < biddingNetworks.length(); i++) {
                JSONObject bidData = biddingNetworks.getJSONObject(i);
                // Only the first entry whose external_label equals "won", in any letter case, sets
                // the response id; if that entry has no buyer_network_id, the id is an empty
                // string.
                if (bidData.optString("external_label", "").equalsIgnoreCase("won")) {
                    adInfo.setResponseId(bidData.optString("buyer_network_id"));
                    break;
                }
            }
        } catch (JSONException e) {
            // Malformed JSON ends the search before any id is set, so the AdInfo stays unchanged.
            e.printStackTrace();
        }
    }
}
