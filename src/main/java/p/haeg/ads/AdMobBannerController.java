/*
 * Pulls identifying values out of an AdMob banner: a creative ID matched by a configured regex in
 * a string that adConfig finds, and a content string read from a JSON object found inside the
 * view. Both values are cached, in parsedValue and jsonValue. load seeds the creative ID from
 * adData and clears the content cache. reset clears both caches and drops adData. The view is held
 * only weakly.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdMobBannerController implements AdAdapter {


    public final JsonBannerConfig adConfig;
    /**
     * Held weakly, so the controller does not keep the banner alive. Once the view is collected,
     * getView returns null and getContent searches nothing.
     */
    public final WeakReference<Object> adRef;
    public AdInfo adData;
    public String jsonValue;
    public String parsedValue;


    public AdMobBannerController(Object object, AdInfo data, JsonBannerConfig config) {
        this.adRef = new WeakReference<>(object);
        this.adData = data;
        this.adConfig = config;
        init();
    }

    public final void init() {
    }

    @Override
    public void load(Object ad) {
        // Seeds the creative ID from adData, passing both the ad's own SDK and AdMob. The JSON
        // cache is emptied so that the next getContent searches again.
        parsedValue = adData.getConfigIfSameSdk(getAdSdk(), getSdk());
        jsonValue = null;
    }


    @Override
    public AdSdk getSdk() {
        return AdSdk.ADMOB;
    }

    @Override
    public String getCreativeId(Object object) {
        // Only a non-empty cached value ends the lookup early. If the search below finds nothing,
        // the old value is returned unchanged, which may be an empty string.
        if (!TextUtils.isEmpty(parsedValue)) {
            return parsedValue;
        }
        var findAd = adConfig.findCidAd(object, getAdSdk(), AdFormat.BANNER);
        if (findAd != null) {
            parsedValue = extractValue(findAd);
        }
        return parsedValue;
    }

    @Override
    public String getContent() {
        if (!TextUtils.isEmpty(jsonValue)) {
            return jsonValue;
        }
        // Searches the view for a JSON object using the configured me, keys and getActualMd values
        // for the ad's SDK and the banner format.
        JSONObject jsonObject = JsonFieldSearcher.findJsonObject(adRef.get(), adConfig.getJsonConfig().getMe(), adConfig.getJsonConfig().getKeys(), adConfig.getJsonConfig().getActualMd(adData.getSdk(), AdFormat.BANNER));
        if (jsonObject == null) return null;
        // optString with a null fallback leaves jsonValue null when the configured key is missing,
        // so the next call searches again.
        jsonValue = jsonObject.optString(adConfig.getJsonConfig().getValue(), null);
        return jsonValue;
    }


    @Override
    public String getAdUnitId() {
        return adData.getUnitId();
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public String getResponseId() {
        return adData.getResponseId();
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public ViewGroup getViewGroup() {
        return (adData.getAd() instanceof ViewGroup) ? ((ViewGroup) adData.getAd()) : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adData.getSdk();
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void reset() {
        if (adRef.get() != null) {
            if (adRef.get() instanceof ViewGroup) {
                ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
                // Only a view that is a ViewGroup has its hierarchy listener removed and its
                // reference cleared. Any other object stays referenced.
                adRef.clear();
            }
        }
        parsedValue = null;
        jsonValue = null;
        adData.clearData();
        // After this, every method that reads adData throws NullPointerException, so reset ends
        // the controller's use.
        adData = null;
    }

    @Override
    public void markStarted() {
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }


    @Override
    public void pause() {
        //no-op
    }


    /**
     * Returns the text between the first and second '=' of the first regex match. For example, a
     * match of "cid=42" gives "42", and "a=b=c" gives "b". A match that contains no '=' throws
     * ArrayIndexOutOfBoundsException. The pattern is compiled again on every call.
     */
    public final String extractValue(String input) {
        Pattern pattern = Pattern.compile(adConfig.getStringConfig().getReg());
        Matcher matcher = pattern.matcher(input);
        if (matcher.find() && matcher.group(0) != null) {
            return matcher.group(0).split("=", -1)[1];
        }
        return null;
    }

}
