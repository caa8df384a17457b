/*
 * Finds and caches Unity interstitial identifiers by scanning ad objects with settings from the
 * Unity interstitial adapter. loadInterstitialKey scans a container asynchronously, stores the
 * first matching string as the payload and derives parsedId from it through the tag regex.
 * extractId searches synchronously with the cid settings and caches the result with its first
 * regex match removed. clear drops the loaded values so that the next load scans again, and reset
 * fetches the adapter again.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityInterstitialHelper implements AdPayload<Object> {

    public final AdSdk sdk;
    public UnityInterstitialConfig unityAdapter;
    public String normalizedId = null;
    public String rawValue = null;
    public String parsedId;

    public UnityInterstitialHelper(AdSdk adSdk) {
        this.sdk = adSdk;
        initAdapter();
    }

    public void loadInterstitialKey(WeakReference<Object> containerRef) {
        // Scans only while rawValue is null. The values are written from the callback, so
        // getPayload and getParsedId stay null until it runs, and a search that finds nothing
        // stores null, so the next call scans again.
        if (rawValue == null) {
            UrlScanner.scanAsyncWithLimit(containerRef.get(), unityAdapter.getWebViewConfig().getActualMd(sdk, AdFormat.INTERSTITIAL), rootObj -> ObjectStringSearcher.searchAsync(
                    rootObj,
                    unityAdapter.getTagConfig().getKey(),
                    unityAdapter.getTagConfig().getMl(),
                    unityAdapter.getTagConfig().getActualMd(sdk, AdFormat.INTERSTITIAL),
                    result -> {
                        String parse = null;
                        if (result != null) {
                            String id = result.getObject();
                            parse = id;
                        }
                        this.rawValue = parse;
                        // parsedId keeps its first non-null value until clear() is called.
                        if (parsedId == null) {
                            parsedId = parseId(parse);
                        }
                    })
            );
        }
    }

    public String getParsedId() {
        return parsedId;
    }

    public void clear() {
        rawValue = null;
        parsedId = null;
    }

    public final void initAdapter() {
        unityAdapter = (UnityInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.UNITY, AdFormat.INTERSTITIAL);
    }

    public void reset() {
        initAdapter();
    }

    @Override
    public Object getPayload() {
        return rawValue;
    }


    public final String parseId(String value) {
        if (value == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(unityAdapter.getTagConfig().getReg());
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            String group = matcher.group(0);
            if (group != null) {
                // The first regex match is split on "=" and the part after the first "=" is
                // returned; for a match "id=abc" the result is "abc".
                String[] s = group.split("=", -1);
                return s[1];
            }
        }
        return null;
    }

    public String extractId(Object rootObj) {
        // A cached non-empty id is returned without searching again.
        if (!TextUtils.isEmpty(normalizedId)) {
            return normalizedId;
        }
        ReflectionResult<String> result = ObjectStringSearcher.searchFirst(
                rootObj,
                unityAdapter.getCidConfig().getKey(),
                unityAdapter.getCidConfig().getMl(),
                unityAdapter.getCidConfig().getActualMd(sdk, AdFormat.INTERSTITIAL));

        if (result == null) {
            return null;
        }
        String id = result.getObject();
        // Only the first match of the cid regex is removed from the found string.
        normalizedId = id.replaceFirst(unityAdapter.getCidConfig().getReg(), "");
        return normalizedId;
    }


}
