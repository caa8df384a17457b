/*
 * Holds per-ad data for an AdMob interstitial and works out its creative id and a content value
 * lazily, caching both until load or reset clears them. getCreativeId uses a value from AdInfo if
 * one is cached, and otherwise asks InterstitialTagConfig to find a raw string in the ad and cuts
 * the value out with the configured regex. getContent searches the held view for a JSON object
 * along paths from the same config and reads one configured key. Price, impression id and payload
 * are not available and come back as null.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdMobInterstitialAdapter extends ActivityAwareViewHolder {

    public final InterstitialTagConfig responseParser;
    public final AdInfo adUnitConfig;

    /**
     * Cached creative id returned by getCreativeId; null or empty means it is looked up again.
     */
    public String cachedAdUnitId;
    /**
     * Cached result of getContent; an empty string counts as not cached, so the view is searched
     * again on the next call.
     */
    public String cachedValue;

    public AdMobInterstitialAdapter(Object content, AdInfo config, InterstitialTagConfig responseParser) {
        setViewRef(new WeakReference<>(content));
        adUnitConfig = config;
        this.responseParser = responseParser;
        init();
    }

    public final void init() { }

    @Override
    public void pause() { }

    @Override
    public void load(Object ad) {
        // Seeds the creative id from AdInfo, passing the ad's SDK and ADMOB, and drops the cached
        // content so the next getContent searches afresh.
        cachedAdUnitId = adUnitConfig.getConfigIfSameSdk(getAdSdk(), getSdk());
        cachedValue = null;
    }

    @Override
    public String getCreativeId(Object ad) {
        if (!TextUtils.isEmpty(cachedAdUnitId)) {
            return cachedAdUnitId;
        }

        String adId = responseParser.findCidAd(ad, getAdSdk(), AdFormat.INTERSTITIAL);

        // When the parser finds nothing, the cache keeps its old null or empty value and that is
        // returned; when the regex does not match, null is stored.
        if (adId != null) {
            cachedAdUnitId = extractValue(adId);
        }
        return cachedAdUnitId;
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.ADMOB;
    }

    @Override
    public String getContent() {
        if (!TextUtils.isEmpty(cachedValue)) {
            return cachedValue;
        }
        // The search starts from the view in the weak reference; the last argument is a config
        // path picked by the ad's SDK and the INTERSTITIAL format.
        JSONObject obj = JsonFieldSearcher.findJsonObject(getView(), responseParser.getJsonConfig().getMe(), responseParser.getJsonConfig().getKeys(), responseParser.getJsonConfig().getActualMd(adUnitConfig.getSdk(), AdFormat.INTERSTITIAL));

        if (obj == null) {
            return null;
        }

        // With a null fallback, a missing key returns null, and null is never served from the
        // cache.
        cachedValue = obj.optString(responseParser.getJsonConfig().getValue(), null);
        return cachedValue;
    }

    @Override
    public String getAdUnitId() {
        return adUnitConfig.getUnitId();
    }

    @Override
    public String getResponseId() {
        return adUnitConfig.getResponseId();
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnitConfig.getSdk();
    }

    @Override
    public void reset() {
        super.reset();
        cachedAdUnitId = null;
        cachedValue = null;
        // Also clears the shared AdInfo, so load must run again before its config value can be
        // used.
        adUnitConfig.clearData();
    }

    // Returns the part after '=' of the first regex match.
    public final String extractValue(String response) {
        final String regex = responseParser.getStringConfig().getReg();
        // Compiled on every call from the current config, so a changed pattern takes effect
        // immediately.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(response);
        if (matcher.find() && matcher.group(0) != null) {
            String val = matcher.group(0);
            // Example: a match of "id=123" gives "123", and "a=b=c" gives "b". A match with no
            // text after '=' gives an empty string.
            return val.split("=", -1)[1];
        }
        return null;
    }
}
