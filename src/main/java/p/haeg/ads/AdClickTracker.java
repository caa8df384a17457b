/*
 * Holds the JSON found inside a native ad object and a click URL read through the adapter, both
 * cached until clear() empties them. loadAdJson searches the ad object with the adapter's search
 * settings, then has injectClickThrough edit the VAST XML inside that cached JSON so it carries a
 * ClickThrough built from the click actions. resolveClickUrl asks the adapter for a string, cuts
 * one parameter value out of it with the adapter's regex and caches that value. The adapter is
 * always looked up for GAM and NATIVE; adSdk and adFormat only feed the search calls.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdClickTracker implements AdPayload<Object> {
    public final AdSdk adSdk;
    public final AdFormat adFormat;
    /**
     * Set by initAdapter in the constructor and replaced by refreshAdapter; every lookup below
     * reads it.
     */
    public NativeAdNetworkConfig adapter;
    /**
     * Turns true once injectClickThrough finds a video object with vast_xml, even if nothing is
     * then injected; clear() leaves it set.
     */
    public boolean hasVideo;
    public JSONObject adJson;
    public String clickUrl;

    public AdClickTracker(AdSdk adSdk, AdFormat adFormat) {
        this.adSdk = adSdk;
        this.adFormat = adFormat;
        initAdapter();
    }

    public void loadAdJson(WeakReference<Object> adObject) {
        // A cached result wins: later calls do nothing until clear() sets adJson back to null.
        if (adJson != null) return;
        adJson = JsonFieldSearcher.findJsonObject(adObject.get(), adapter.getData().getMe(), adapter.getData().getKeys(), adapter.getData().getActualMd(adSdk, adFormat));
        injectClickThrough();
    }

    // Adds the click-action URL as a ClickThrough element to the ad's VAST XML when it has none.
    public final void injectClickThrough() {
        // Any JSONException, such as a click action that isn't an object, ends the method quietly
        // before the JSON is rewritten.
        try {
            if (adJson == null) {
                return;
            }
            if (!adJson.has("video")) {
                return;
            }

            if (!adJson.has("tracking_urls_and_actions")) {
                return;
            }

            if (!adJson.getJSONObject("tracking_urls_and_actions").has("click_actions")) {
                return;
            }
            JSONArray jsonArray = adJson.getJSONObject("tracking_urls_and_actions").getJSONArray("click_actions");

            if (jsonArray.length() < 1) {
                return;
            }
            String url = null;

            // A click action of type 2 is preferred; otherwise the last action with a URL is used.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Example: actions [{type 1, url A}, {type 2, url B}, {type 1, url C}] give B;
                // without the type 2 entry they give C. Entries with no url are skipped.
                if (jsonObject.has("url")) {
                    if (jsonObject.optInt("type", 0) == 2) {
                        url = jsonObject.getString("url");
                        break;
                    } else url = jsonObject.getString("url");
                }
            }

            // Stops when no action had a url or the chosen url is empty.
            if (TextUtils.isEmpty(url)) {
                return;
            }

            JSONObject videoJsonObject = adJson.getJSONObject("video");

            if (!videoJsonObject.has("vast_xml")) {
                return;
            }
            hasVideo = true;

            String vastXml = videoJsonObject.getString("vast_xml");

            // An existing ClickThrough anywhere in the XML is left as it is.
            if (vastXml.contains("<ClickThrough")) {
                return;
            }

            if (vastXml.contains("<VideoClicks>")) {
                // split with a limit of 2 keeps everything after the first "</VideoClicks>". If
                // "</VideoClicks>" is missing, only one piece comes back and nothing is injected.
                String[] parts = vastXml.split("</VideoClicks>", 2);
                if (parts.length < 2) {
                    return;
                }
                vastXml = new StringBuilder()
                        .append(parts[0])
                        .append("<ClickThrough>")
                        .append(TextUtils.htmlEncode(url))
                        .append("</ClickThrough>")
                        .append("</VideoClicks>")
                        .append(parts[1]).toString();
                // The edited XML is written back into the cached JSON, which getPayload returns.
                adJson.getJSONObject("video").put("vast_xml", vastXml);
                return;
            }
            // Without VideoClicks, a new block goes just before the first </Linear>, so
            // "<Linear>x</Linear>" becomes
            // "<Linear>x<VideoClicks><ClickThrough>u</ClickThrough></VideoClicks></Linear>"; with
            // no </Linear> nothing changes.
            String[] parts = vastXml.split("</Linear>", 2);
            if (parts.length < 2) {
                return;
            }
            vastXml = new StringBuilder()
                    .append(parts[0])
                    .append("<VideoClicks>")
                    .append("<ClickThrough>")
                    .append(TextUtils.htmlEncode(url))
                    .append("</ClickThrough>")
                    .append("</VideoClicks>")
                    .append("</Linear>")
                    .append(parts[1]).toString();
            adJson.getJSONObject("video").put("vast_xml", vastXml);
        } catch (JSONException ignored) {

        }

    }

    public boolean isVideoAd() {
        return hasVideo;
    }

    public void clear() {
        // hasVideo and adapter survive this reset.
        adJson = null;
        clickUrl = null;
    }


    public final void initAdapter() {
        adapter = (NativeAdNetworkConfig) AdapterManager.getInstance().getAdapter(AdSdk.GAM, AdFormat.NATIVE);
    }

    public void refreshAdapter() {
        initAdapter();
    }

    @Override
    public Object getPayload() {
        return adJson;
    }

    public String resolveClickUrl(Object adObject) {
        // A cached non-empty URL is returned without asking the adapter again.
        if (!TextUtils.isEmpty(clickUrl)) {
            return clickUrl;
        }
        String result = adapter.findCidAd(adObject, adSdk, AdFormat.NATIVE);
        if (result != null) {
            // If the pattern doesn't match, clickUrl stays null and the next call asks the adapter
            // again.
            clickUrl = extractUrlParam(result);
        }
        return clickUrl;
    }

    // Returns the value after '=' in the first match of the configured pattern.
    public final String extractUrlParam(String source) {
        Pattern pattern = Pattern.compile(adapter.getStringConfig().getReg());
        Matcher matcher = pattern.matcher(source);

        if (matcher.find()) {
            if (matcher.group(0) != null) {
                // Limit -1 keeps trailing empty pieces, so "u=abc" gives "abc", "u=" gives an
                // empty string, and "u=a=b" gives only "a".
                String[] params = matcher.group(0).split("=", -1);
                return params[1];
            }
        }
        return null;
    }
}
