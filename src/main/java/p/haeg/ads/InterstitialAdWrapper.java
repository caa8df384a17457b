/*
 * Supplies the creative id and content for one interstitial ad, which is held through a weak view
 * reference. The creative id comes from the ad unit when it has one for this SDK pair; otherwise
 * it is cut from a URL the config finds in the ad. Content is a field of a JSON object that the
 * config's search keys locate in the view. Both values stay cached in fields until load or reset
 * replaces them.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class InterstitialAdWrapper extends ActivityAwareViewHolder {

    public final AdInfo adUnit;

    public final GamInterstitialConfig adConfig;

    public String cachedMatch;
    public String cachedValue;

    public InterstitialAdWrapper(Object ad, AdInfo adUnit, GamInterstitialConfig config) {
        super();
        setViewRef(new WeakReference<Object>(ad));
        this.adUnit = adUnit;
        this.adConfig = config;
        initialize();
    }

    public final void initialize() {

    }

    @Override
    public void load(Object ad) {
        // load seeds the creative id from the ad unit and clears the cached content, so the next
        // getContent searches the view again.
        cachedMatch = adUnit.getConfigIfSameSdk(getAdSdk(), getSdk());
        cachedValue = null;
    }

    @Override
    public String getCreativeId(Object adObject) {
        // An empty cached id counts as absent, so a lookup that found nothing is retried on the
        // next call.
        if (!TextUtils.isEmpty(cachedMatch)) return cachedMatch;
        var url = adConfig.findCidAd(adObject, getAdSdk(), AdFormat.INTERSTITIAL);
        if (url != null) {
            cachedMatch = extractValue(url);
        }
        return cachedMatch;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.GAM;
    }

    @Override
    public String getContent() {
        if (!TextUtils.isEmpty(cachedValue)) return cachedValue;
        // The object is searched in the current view using the config's root, keys and SDK- and
        // format-specific metadata. A null result leaves the cache empty.
        var obj = JsonFieldSearcher.findJsonObject(getView(), adConfig.getJsonConfig().getMe(), adConfig.getJsonConfig().getKeys(), adConfig.getJsonConfig().getActualMd(getAdSdk(), AdFormat.INTERSTITIAL));
        if (obj == null) return null;
        cachedValue = obj.optString(adConfig.getJsonConfig().getValue(), null);
        return cachedValue;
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
    public String getAdUnitId() {
        return adUnit.getUnitId();
    }

    @Override
    public String getResponseId() {
        return adUnit.getResponseId();
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnit.getSdk();
    }

    @Override
    public void reset() {
        // reset also clears the ad unit's data along with both caches.
        super.reset();
        cachedMatch = null;
        cachedValue = null;
        adUnit.clearData();
    }

    @Override
    public void pause() {

    }

    /**
     * Returns the part of the first regex match between its first '=' and the next '=' or the end
     * of the match: a match "cid=12345" gives "12345". When nothing matches, the result is null.
     * The pattern is compiled from config on each call.
     */
    public final String extractValue(String url) {
        var pattern = Pattern.compile(adConfig.getStringConfig().getReg());
        var matchr = pattern.matcher(url);
        if (matchr.find()) {
            if (matchr.group(0) != null) {
                return matchr.group(0).split("=", -1)[1];
            }
        }
        return null;
    }

}
