/*
 * Reads identifying data about an AdColony banner from a live view. trackView walks from the given
 * view to an AdColonyAdView within a configured depth, then searches that view for a JSON object.
 * From it, it copies the session id, URL and size, plus the zone, serve time and creative id
 * nested under info.device_info, into public fields. The config comes from AdapterManager when the
 * object is built and is fetched again by reloadConfig.
 */
package p.haeg.ads;

import com.adcolony.sdk.AdColonyAdView;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AdColonyBannerTracker implements AdPayload<Object> {

    public AdConfig config;
    public final AdSdk sdk;
    public String zoneId;
    public String rawCreativeId;
    public String url;
    public double serveTime;
    public int width = 0;
    public int height = 0;
    public String adSessionId;

    public void trackView(WeakReference<Object> viewRef) {
        // Returns early when the reference is missing or its target was collected, so fields from
        // an earlier call stay as they were.
        if (viewRef == null || viewRef.get() == null) return;

        // The class check runs before AdColonyAdView is used below, so a missing AdColony SDK ends
        // the call quietly.
        if (!AppUtils.isClassPresent("com.adcolony.sdk.AdColonyAdView")) return;

        Object view = viewRef.get();
        Integer depth = config.getViewConfig().getMd();
        AdColonyAdView targetView = ActivityFinder.findInstanceWithDepth(AdColonyAdView.class, view, depth);
        if (targetView == null) return;

        JSONObject adObj = JsonFieldSearcher.findJsonObject(targetView, config.getDataConfig().getMe(), config.getDataConfig().getKeys(), config.getDataConfig().getActualMd(sdk, AdFormat.BANNER));
        if (adObj == null) return;

        try {
            // The top-level fields are set before the info check, so an object without
            // info.device_info still updates session id, URL and size. It leaves zone, serve time
            // and creative id from any earlier call.
            adSessionId = adObj.optString("ad_session_id", null);
            url = adObj.optString("url", null);
            width = adObj.optInt("width", 0);
            height = adObj.optInt("height", 0);
            JSONObject info = adObj.has("info") ? adObj.getJSONObject("info") : null;
            if (info == null || !info.has("device_info")) {
                return;
            }

            JSONObject deviceInfo = info.getJSONObject("device_info");
            zoneId = deviceInfo.optString("zone_id", null);
            serveTime = deviceInfo.optDouble("serve_time", 0);
            // A missing creative id becomes an empty string, while a missing zone id becomes null.
            rawCreativeId = deviceInfo.optString("raw_ad_creative_id", "");
        } catch (JSONException ignored) {
        }
    }

    public AdColonyBannerTracker(AdSdk sdk) {
        this.sdk = sdk;
        initConfig();
    }


    public BannerSize createDefaultInfo() {
        return new BannerSize(AdFormat.BANNER);
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getRawCreativeId() {
        return rawCreativeId;
    }

    public String getUrl() {
        return url;
    }

    public double getServeTime() {
        return serveTime;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public final void initConfig() {
        this.config = (AdConfig) AdapterManager.getInstance().getAdapter(AdSdk.ADCOLONY, AdFormat.BANNER);
    }

    public void reloadConfig() {
        initConfig();
    }

    @Override
    public Object getPayload() {
        // Only the URL is handed out as the payload; the other values are read through the
        // getters.
        return url;
    }
}
