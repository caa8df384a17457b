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

/**
 * Reads the creative ID of an ironSource banner from its first bid in the decoded ad markup.
 */
public class IronSourceBannerAd implements AdPayload<Object> {

    public final AdSdk adSdk;
    public IronSourceBannerConfig adProvider;
    public final String placementKey;
    public String creativeId = null;
    public JSONObject adMarkupJson;
    public final AdFormat adFormat;

    public IronSourceBannerAd(IronSourceBannerConfig adProvider, AdSdk adSdk, AdFormat adFormat, String placementKey) {
        this.adProvider = adProvider;
        this.adSdk = adSdk;
        this.adFormat = adFormat;
        this.placementKey = placementKey;
    }

    public final void loadAdapter() {
        // Replaces the provider with the adapter registered for ironSource banners; the cast fails
        // if another type is registered.
        this.adProvider = (IronSourceBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.BANNER);
    }

    /**
     * Attempts to load the creative ID for the ad from the given weak reference.
     * If the bid markup is already loaded (not null), the method returns without performing any action.
     * The creative ID is read from the first bid of the ad's decoded markup.
     *
     * @param weakReference a weak reference to the ad object.
     */
    public void load(WeakReference<Object> weakReference) {
        // The first successful read is kept; clearMarkup must run before a new ad can be read.
        if (adMarkupJson != null) return;
        // JSON and decoding errors are swallowed. Fields set before the failure, such as
        // adMarkupJson, keep their values.
        try {
            // The configured key is a format pattern filled with the placement key, e.g. "a.%s.b"
            // with "p1" gives "a.p1.b".
            var adPath = String.format(adProvider.getRawConfig().getKey(), placementKey);
            var firstOrNull = ObjectStringSearcher.searchFirstOrNull(weakReference.get(), adPath, adProvider.getRawConfig().getActualMd(adSdk, adFormat));
            if (firstOrNull == null) return;
            var root = new JSONObject(firstOrNull.getObject());
            var urlJson = root.optString("adMarkup");
            // adMarkup holds URL-encoded JSON. A missing member decodes to an empty string and
            // ends the method.
            var entityJson = URLDecoder.decode(urlJson, "utf-8");
            if (TextUtils.isEmpty(entityJson)) return;
            var entity = new JSONObject(entityJson);
            // seatbid must be an object here; an array makes getJSONObject throw, which the catch
            // absorbs.
            if (entity.has("seatbid")) {
                var seatbid = entity.getJSONObject("seatbid");
                if (seatbid.has("bid")) {
                    JSONArray bid = seatbid.getJSONArray("bid");
                    if (bid.length() > 0) {
                        adMarkupJson = bid.getJSONObject(0);
                        // "creativeId" wins over "crid". If neither exists, creativeId becomes an
                        // empty string.
                        if (adMarkupJson.has("creativeId")) {
                            creativeId = adMarkupJson.getString("creativeId");
                        } else {
                            creativeId = adMarkupJson.optString("crid");
                        }
                    }
                }
            }
        } catch (JSONException | UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Returns the creative ID found by {@link #load(WeakReference)}, or {@code null} if none was found.
     *
     * @return The creative ID of the ad.
     */
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public Object getPayload() {
        return null;
    }

    public void clearMarkup() {
        adMarkupJson = null;
        creativeId = null;
    }

    public void reloadAdapter() {
        loadAdapter();
    }
}
