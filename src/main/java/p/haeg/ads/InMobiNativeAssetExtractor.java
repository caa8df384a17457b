/*
 * Turns an InMobi native ad into a flat JSON object of six text and URL assets, or into an empty
 * object for any other input. The config variant returns the payload only when it is already a
 * JSONObject, and null otherwise.
 */
package p.haeg.ads;

import com.inmobi.ads.InMobiNative;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiNativeAssetExtractor implements AdJsonBuilder {

    @Override
    public JSONObject buildJson(Object inMobiNative) throws JSONException {
        JSONObject result = new JSONObject();
        // Any other input, including null, gives an empty object rather than null.
        if (inMobiNative instanceof InMobiNative) {
            JSONObject data = new JSONObject();
            InMobiNative mNative = (InMobiNative) inMobiNative;
            // JSONObject.put with a null value removes the key, so a missing asset is left out
            // instead of being stored as null.
            data.put("ctaText", mNative.getAdCtaText());
            data.put("description", mNative.getAdDescription());
            data.put("iconUrl", mNative.getAdIconUrl());
            data.put("landingPage", mNative.getAdLandingPageUrl());
            data.put("metaDataInfo", mNative.getAdMetaInfo());
            data.put("title", mNative.getAdTitle());
            result = data;
        }

        return result;
    }

    @Override
    public JSONObject buildJsonWithConfig(Object inMobiNative, AdPayload config) {
        if (!(config.getPayload() instanceof JSONObject)) {
            return null;
        }
        return (JSONObject) config.getPayload();
    }

}
