/*
 * Extracts creative metadata from a network ad object. load searches the object for a JSON payload
 * using the tag config from source for this SDK and format. It then copies the content, creative
 * id, impression id and placement id from that payload. The payload field guards against repeat
 * work: later load calls return at once until clear resets every field. A creative id found in the
 * OM SDK macros overrides the payload's own "creativeId".
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AdMetadata implements AdPayload<Object> {

    public final ConfigHolder source;
    public final AdSdk sdk;
    public final AdFormat format;
    public String creativeId;

    public String impressionId;
    public String content;
    public JSONObject payload;
    public String placementId;

    public AdMetadata(ConfigHolder source, AdSdk sdk, AdFormat format) {
        this.source = source;
        this.sdk = sdk;
        this.format = format;
    }

    /**
     * Runs its search only once per payload. If no payload is found, nothing is set and the next
     * call searches again.
     */
    public void load(WeakReference<Object> adObj) {
        if (payload != null) {
            return;
        }
        payload = JsonFieldSearcher.findJsonObject(adObj.get(), source.getTagConfig().getMe(), source.getTagConfig().getKeys(), source.getTagConfig().getActualMd(sdk, format));
        if (payload == null) {
            return;
        }
        // optString returns "" for missing keys, so once a payload exists these fields are empty
        // strings rather than null.
        content = payload.optString("pubContent");
        JSONObject metaInfo = payload.optJSONObject("metaInfo");
        String creativeId = payload.optString("creativeId");
        parseMetaInfo(metaInfo, creativeId);
        impressionId = payload.optString("impressionId");
        placementId = payload.optString("asPlcId");
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getContent() {
        return content;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void onAdShown() {
    }

    public void clear() {
        payload = null;
        placementId = null;
        impressionId = null;
        creativeId = null;
        content = null;
    }

    /**
     * Example of precedence: payload creativeId "abc" with macros {"#CREATIVE_ID":"xyz"} ends as
     * "xyz". If both macro keys are absent or empty, it stays "abc".
     */
    public final void parseMetaInfo(JSONObject metaInfo, String creativeId) {
        this.creativeId = creativeId;
        if (metaInfo == null) {
            return;
        }
        JSONObject omsdkInfo = metaInfo.optJSONObject("omsdkInfo");
        if (omsdkInfo == null) {
            return;
        }
        JSONObject macros = omsdkInfo.optJSONObject("macros");
        if (macros == null) {
            return;
        }

        // "#CREATIVE_ID" is tried first, and "$CREATIVE_ID" only when the first is empty.
        String id = macros.optString("#CREATIVE_ID");
        if (TextUtils.isEmpty(id)) {
            id = macros.optString("$CREATIVE_ID");
            if (TextUtils.isEmpty(id)) {
                return;
            }
        }
        this.creativeId = id;
    }
}
