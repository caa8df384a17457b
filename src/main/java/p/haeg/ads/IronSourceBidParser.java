/*
 * Extracts an IronSource bid response from an ad's callback object and keeps it as the payload.
 * fetchBid finds the first string under a formatted key, parses it as JSON, URL-decodes its
 * adMarkup into a nested object and reads the first bid's creative id; the result stays cached
 * until reset clears it.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceBidParser implements AdPayload<Object> {

    public JSONObject bidResponse;
    public final AdSdk adSdk;
    public final AdFormat adFormat;
    public IronSourceRewardedConfig rewardedAd;
    public final String rewardedAdKey;
    public String creativeId = null;

    public IronSourceBidParser(IronSourceRewardedConfig rewardedAd, AdSdk adSdk, AdFormat adFormat, String rewardedAdKey) {
        this.rewardedAd = rewardedAd;
        this.adSdk = adSdk;
        this.adFormat = adFormat;
        this.rewardedAdKey = rewardedAdKey;
    }

    public void fetchBid(WeakReference<Object> callback) {
        // A cached response makes repeat calls no-ops, even when it was only partly processed.
        if (bidResponse != null) {
            return;
        }

        // The config key is a format string that rewardedAdKey fills; rewardedAd must be set, by
        // the constructor or loadRewardedAd.
        String key = String.format(rewardedAd.getConfig().getKey(), rewardedAdKey);

        ReflectionResult<String> source = ObjectStringSearcher.searchFirstOrNull(callback.get(), key, rewardedAd.getConfig().getActualMd(adSdk, adFormat));
        if (source != null) {
            try {
                // bidResponse is set before decoding, so if a later step throws, for example on an
                // empty adMarkup that is not valid JSON, the raw object stays cached and
                // creativeId stays null.
                bidResponse = new JSONObject(source.getObject());

                String adMarkup = URLDecoder.decode(bidResponse.optString("adMarkup", ""), "utf-8");

                bidResponse.put("adMarkup", new JSONObject(adMarkup));

                if (bidResponse.getJSONObject("adMarkup").has("seatbid") && bidResponse.getJSONObject("adMarkup").getJSONObject("seatbid").has("bid")) {
                    JSONArray bidArray = bidResponse.getJSONObject("adMarkup").getJSONObject("seatbid").getJSONArray("bid");
                    if (bidArray.length() > 0) {
                        JSONObject bidObject = bidArray.getJSONObject(0);
                        // Prefers creativeId and falls back to crid, which gives an empty string
                        // when neither exists.
                        this.creativeId = bidObject.has("creativeId") ? bidObject.getString("creativeId") : bidObject.optString("crid");
                    }
                }

            } catch (JSONException | UnsupportedEncodingException ignored) {
            }
        }
    }

    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public Object getPayload() {
        return bidResponse;
    }

    public void reset() {
        bidResponse = null;
        creativeId = null;
    }

    public final void loadRewardedAd() {
        this.rewardedAd = (IronSourceRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.REWARDED);
    }

    public void init() {
        loadRewardedAd();
    }
}
