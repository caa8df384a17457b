/*
 * Extracts an AppLovin banner's JSON payload from an ad object once, using the tag search settings
 * of the banner config, and keeps its ad_id and html values until clear resets them.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AdPayloadHolder implements AdPayload<Object> {

    public final AppLovinBannerConfig adConfig;
    public final AdSdk sdk;
    public JSONObject adJson;
    public String adId;
    public String html;


    public AdPayloadHolder(AppLovinBannerConfig adConfig, AdSdk sdk) {
        this.adConfig = adConfig;
        this.sdk = sdk;
    }

    public void loadAd(WeakReference<Object> ad) {
        // Only the first successful extraction is kept; clear sets adJson back to null so that the
        // next loadAd searches again.
        if (adJson != null) {
            return;
        }
        adJson = JsonFieldSearcher.findJsonObject(ad.get(),
                adConfig.getTagConfig().getMe(),
                adConfig.getTagConfig().getKeys(),
                adConfig.getTagConfig().getActualMd(sdk, AdFormat.BANNER));
        if (adJson != null) {
            // optString returns an empty string rather than null for a missing key, so adId and
            // html are non-null whenever adJson was found.
            adId = adJson.optString("ad_id");
            html = adJson.optString("html");
        }
    }

    public String getAdId() {
        return adId;
    }

    @Override
    public Object getPayload() {
        return adJson;
    }

    public String getHtml() {
        return html;
    }

    public void release() {

    }

    public void clear() {
        adJson = null;
        adId = null;
        html = null;
    }
}
