/*
 * Finds identifiers for a Unity banner through the Unity banner config. resolveValues scans URLs
 * reachable from the host object and keeps the first string that matches the cid config. It then
 * extracts the text after "=" in that string's cid regex match. loadCachedValue separately
 * searches the ad for the tag config key, strips the tag regex and caches the result. getPayload
 * returns null.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class AdValueResolver implements AdPayload<Object> {

    public String adValue = null;
    public String parsedValue = null;
    public String cachedValue = null;

    public UnityBannerConfig config;
    public final AdSdk sdk;

    public AdValueResolver(UnityBannerConfig config, AdSdk sdk) {
        this.config = config;
        this.sdk = sdk;
    }

    public void resolveValues(WeakReference<Object> hostRef) {
        // Each step runs only while its field is null, so later calls reuse earlier results. A
        // search that finds nothing leaves the field null, and it is tried again on the next call.
        if (adValue == null) {
            ReflectionResult<String> media = ObjectStringSearcher.searchFirst(
                UrlScanner.scanUrlsWithLimit(hostRef.get(), config.getUrlsConfig().getActualMd(sdk, AdFormat.BANNER)),
                config.getCidConfig().getKey(),
                config.getCidConfig().getMl(),
                config.getCidConfig().getActualMd(sdk, AdFormat.BANNER));
            adValue = media != null ? media.getObject() : null;
        }

        if (parsedValue == null) {
            parsedValue = parseValue(adValue);
        }
    }

    public String getParsedValue() {
        return parsedValue;
    }

    /**
     * cachedValue is not cleared here, so loadCachedValue keeps returning its earlier result.
     */
    public void reset() {
        adValue = null;
        parsedValue = null;
    }

    public final void refreshConfig() {
        this.config = (UnityBannerConfig) AdapterManager.getInstance().getAdapter(AdSdk.UNITY, AdFormat.BANNER);
    }

    public void reloadConfig() {
        refreshConfig();
    }

    public final String parseValue(String unparsed) {
        if (unparsed == null) return null;
        Pattern pattern = Pattern.compile(config.getCidConfig().getReg());
        java.util.regex.Matcher matcher = pattern.matcher(unparsed);

        // Example: a match "cid=abc" splits into ["cid", "abc"] and "abc" is returned. The -1
        // limit keeps empty pieces, so "cid=" yields an empty string.
        if (matcher.find() && matcher.group(0) != null) {
            String[] items = matcher.group(0).split("=", -1);
            return items[1];
        }
        return null;
    }

    public String loadCachedValue(Object ad) {
        // A null or empty cache starts a new search; only a non-empty cached value skips it.
        if (!TextUtils.isEmpty(cachedValue)) return cachedValue;
        ReflectionResult<String> media = ObjectStringSearcher.searchFirst(ad, config.getTagConfig().getKey(), config.getTagConfig().getMl(), config.getTagConfig().getActualMd(sdk, AdFormat.BANNER));
        if (media == null) return null;
        // The assignment stores the stripped value in the cache and returns it in one step.
        return cachedValue = media.getObject().replaceFirst(config.getTagConfig().getReg(), "");
    }

    @Override
    public Object getPayload() {
        return null;
    }
}
