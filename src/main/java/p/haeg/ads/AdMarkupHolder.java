/*
 * Pulls an AppLovin ad's JSON description out of a live ad object and caches its ad id, HTML, XML
 * and a remote video URL for the getters and getPayload. loadAd works once per holder until reset
 * clears adJson. It first looks for an AppLovinSdk reachable from the given object, then searches
 * that object for a JSON object using the configured keys, and drops the result if its zone id
 * differs from expectedSource. Finally it walks the "ads" array and writes any remote video URL
 * into the first entry as "video_real_url", searching the object graph by file name when only a
 * local file URL was seen.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMarkupHolder implements AdPayload<Object> {
    public final AdNetworkConfig config;
    public final AdSdk adSdk;
    public final AdFormat adFormat;
    public final String expectedSource;

    public String adId;
    public String html;
    public String xml;
    public JSONObject adJson;
    public JSONObject adObject;
    public boolean isVideoAd;

    public AdMarkupHolder(AdNetworkConfig config, AdSdk adSdk, AdFormat adFormat, String expectedSource) {
        this.config = config;
        this.adSdk = adSdk;
        this.adFormat = adFormat;
        this.isVideoAd = false;
        this.expectedSource = expectedSource;
    }

    public void loadAd(WeakReference<Object> adRef) {
        // adJson stays set until reset(), so repeated calls after a successful match return here
        // and do nothing.
        if (adJson != null) return;
        // Returns before any AppLovinSdk reference is touched when that class is absent at
        // runtime.
        if (!AppUtils.isClassPresent("com.applovin.sdk.AppLovinSdk")) return;

        Object ad = adRef.get();

        // Find SDK instance if needed
        if (!(adRef.get() instanceof AppLovinSdk)) {
            // Searches up to depth 10 from the given object; if no AppLovinSdk is found, the
            // original object is searched below instead.
            AppLovinSdk sdkResult = ActivityFinder.findInstanceWithDepth(AppLovinSdk.class, adRef.get(), 10);
            if (sdkResult != null) {
                ad = sdkResult;
            }
        }

        // A null result means no matching JSON was found, and nothing is cached.
        JSONObject adJsonInternal = JsonFieldSearcher.findJsonObject(ad,config.getNetworkDetails().getMe(), config.getNetworkDetails().getKeys(), config.getNetworkDetails().getActualMd(adSdk, adFormat));

        if (adJsonInternal != null) {
            // Only an ad whose zone id equals expectedSource, ignoring case, is kept; any other
            // leaves adJson null, so a later call can try again.
            if (!AppLovinAdHelper.Companion.getZoneId(adJsonInternal).equalsIgnoreCase(expectedSource)) {
                return;
            }

            isVideoAd = false;
            adJson = adJsonInternal;

            try {
                JSONArray adsArray = adJsonInternal.getJSONArray("ads");

                String videoRealUrl = null;

                // Each entry overwrites adId, html and xml, so after the loop they hold the last
                // entry's values, while video data is always written to entry 0.
                for (int i = 0; i < adsArray.length(); i++) {
                    JSONObject adItem = adsArray.getJSONObject(i);
                    adId = adItem.optString("ad_id");
                    html = adItem.optString("html");
                    xml = adItem.optString("xml");
                    videoRealUrl = adItem.optString("video");

                    if (!TextUtils.isEmpty(videoRealUrl) && !videoRealUrl.startsWith("file")) {
                        // A valid remote video URL was found
                        adJson.optJSONArray("ads").getJSONObject(0).put("video_real_url", videoRealUrl);
                        // A URL not starting with "file" counts as remote; the ad is marked as
                        // video only when that entry has no XML, and videoRealUrl is nulled so the
                        // fallback search below is skipped.
                        isVideoAd = TextUtils.isEmpty(xml);
                        adObject = adJson.optJSONArray("ads").getJSONObject(0);
                        videoRealUrl = null;
                    }
                }

                if (adJson != null && TextUtils.isEmpty(xml) && !TextUtils.isEmpty(videoRealUrl)) {
                    String[] parts = videoRealUrl.split("/");
                    String name = parts[parts.length - 1];

                    Iterable<ReflectionResult<String>> list = ObjectStringSearcher.searchAll(ad, name, config.getNetworkDetails().getMe(), config.getNetworkDetails().getActualMd(adSdk, adFormat));

                    for (ReflectionResult<String> reflectionResult : list) {
                        String result = reflectionResult.getObject();
                        // The first match that is not a file URL becomes video_real_url and marks
                        // the ad as video; later matches are ignored.
                        if (!result.startsWith("file")) {
                            adJson.optJSONArray("ads").getJSONObject(0).put("video_real_url", result);
                            isVideoAd = true;
                            adObject = adJson.optJSONArray("ads").getJSONObject(0);
                            break;
                        }
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // A missing "ads" array or a null entry ends up here; adJson was already assigned,
                // so the holder still counts as loaded with whatever fields were set.
                e.printStackTrace();
            }
        }
    }

    public String getAdId() {
        return adId;
    }

    public String getHtml() {
        return html;
    }

    public String getXml() {
        return xml;
    }

    public boolean isVideo() {
        return isVideoAd;
    }

    public boolean hasXml() {
        return !TextUtils.isEmpty(getXml());
    }

    /**
     * Clearing adJson lets loadAd run again; isVideoAd is left as is until the next matching load
     * sets it.
     */
    public void reset() {
        adJson = null;
        adObject = null;
        adId = null;
        html = null;
        xml = null;
     }

    @Override
    public Object getPayload() {
        // Non-null only after a video URL was written into the first ad entry.
        return adObject;
    }

    public void release() {}

}
