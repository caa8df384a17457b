/*
 * Wraps a GAM rewarded ad for verification, holding it by weak reference. It reads two values
 * lazily through GamRewardedConfig: a creative id cut by regex out of a config lookup, and content
 * read from a JSON object found in the ad view. Both are cached in fields until load or reset
 * clears them. Price, impression id and payload are always null here.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GamRewardedWrapper extends ActivityAwareViewHolder {


    public String jsonValue;
    public String parsedValue;
    public final AdInfo adInfo;
    public final GamRewardedConfig adConfig;


    public GamRewardedWrapper(Object ad, AdInfo adInfo, GamRewardedConfig cachedConf) {
        super();
        setViewRef(new WeakReference<>(ad));
        this.adInfo = adInfo;
        this.adConfig = cachedConf;

    }


    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Override
    public void pause() {
    }

    @Override
    public void load(Object ad) {
        jsonValue = null;
        parsedValue = null;
    }

    @Override
    public String getCreativeId(Object ad) {
        // Empty counts as uncached, so a null or empty result is looked up again on each call.
        if (!TextUtils.isEmpty(parsedValue)) {
            return parsedValue;
        }
        String adValue = adConfig.findCidAd(ad, getAdSdk(), AdFormat.REWARDED);
        if (adValue != null) {
            parsedValue = parseRegexValue(adValue);
        }
        return parsedValue;
    }

    /**
     * Takes the first regex match and returns the text after its first '='. A match of "cid=ab=c"
     * yields "ab", and a match with no '=' throws ArrayIndexOutOfBoundsException. The pattern is
     * compiled on every call.
     */
    public final String parseRegexValue(String adValue) {
        Pattern pattern = Pattern.compile(adConfig.getStringConfig().getReg());
        Matcher matcher = pattern.matcher(adValue);
        if (matcher.find()) {
            String extractedString = matcher.group(0);
            if (extractedString != null) {
                return extractedString.split("=", -1)[1];
            }
        }
        return null;
    }

    @Override
    public String getContent() {
        if (!TextUtils.isEmpty(jsonValue)) {
            return jsonValue;
        }
        JSONObject json = JsonFieldSearcher.findJsonObject(getView(), adConfig.getJsonConfig().getMe(), adConfig.getJsonConfig().getKeys(), adConfig.getJsonConfig().getActualMd(getAdSdk(), AdFormat.REWARDED));
        if (json == null) return null;
        // Falls back to null when the value key is missing.
        jsonValue = json.optString(adConfig.getJsonConfig().getValue(), null);
        return jsonValue;
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public AdSdk getSdk() {
        // Fixed to GAM, whereas getAdSdk reports the sdk stored in adInfo.
        return AdSdk.GAM;
    }

    @Override
    public void reset() {
        super.reset();
        jsonValue = null;
        parsedValue = null;
        adInfo.clearData();
    }
}
