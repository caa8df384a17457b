/*
 * Banner adapter that works out its creative id and mediation content from its configuration, not
 * from an SDK object. load seeds the creative-id cache from the ad info. When that cache is empty,
 * getCreativeId finds a source string with BannerConfigParser and pulls the id out with the
 * configured regular expression. getContent searches the weakly held view for a JSON object and
 * reads one configured key from it. Both values stay cached until load or reset clears them.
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

public class GamBannerAd implements AdAdapter {

    public final AdInfo adInfo;
    public final WeakReference<Object> viewRef;
    public final BannerConfigParser config;
    /**
     * Creative-id cache; when it is null or empty, getCreativeId searches again.
     */
    public String cachedAdUnitId;
    public String cachedMediationValue;


    public GamBannerAd(Object view, AdInfo adInfo, BannerConfigParser config) {
        viewRef = new WeakReference<>(view);
        this.adInfo = adInfo;
        this.config = config;
        setUpCache();
    }

    @Override
    public void load(Object object) {
        // Replaces any earlier creative id, and clearing the mediation cache makes getContent
        // search the view again.
        cachedAdUnitId =  adInfo.getConfigIfSameSdk(getAdSdk(), getSdk());
        cachedMediationValue = null;
    }

    @Override
    public String getCreativeId(Object obj) {
        // An empty value counts as missing. When the search finds no source, the cache keeps its
        // old value, so an empty string is returned as it is and the search runs again on the next
        // call.
        if(!TextUtils.isEmpty(cachedAdUnitId)) {
            return cachedAdUnitId;
        }
        else {
            String source = config.findCidAd(obj, this.getAdSdk(), AdFormat.BANNER);
            if (source != null) {
                cachedAdUnitId = extractAdId(source);
            }
        }
        return cachedAdUnitId;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.GAM;
    }

    @Override
    public void markStarted() {

    }

    @Override
    public String getContent() {
        if(!TextUtils.isEmpty(cachedMediationValue)) {
            return cachedMediationValue;
        }
        JSONObject keysObject = JsonFieldSearcher.findJsonObject(
                viewRef.get(),
                config.getJsonConfig().getMe(),
                config.getJsonConfig().getKeys(),
                config.getJsonConfig().getActualMd(this.getAdSdk(), AdFormat.BANNER));
        // A miss is not cached, so the next call searches again.
        if(keysObject == null) {
            return null;
        }
        // optString with a null fallback gives null when the key is absent, which leaves the cache
        // empty for another try.
        cachedMediationValue = keysObject.optString(config.getJsonConfig().getValue(),null);
        return cachedMediationValue;
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Override
    public Object getView() {
        return viewRef.get();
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
        return adInfo.getUnitId();
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Uses the ad object from the ad info, not the held view.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    public final void setUpCache() {
    }


    @Override
    public void reset() {
        // Removing the hierarchy listener keeps the view from calling back after this adapter is
        // reset.
        if (viewRef.get() != null && viewRef.get() instanceof ViewGroup) {
            ((ViewGroup) viewRef.get()).setOnHierarchyChangeListener(null);
            viewRef.clear();
        }
        cachedAdUnitId = null;
        cachedMediationValue = null;
        adInfo.clearData();
    }


    // Takes the value after "=" from the first match of the configured pattern
    public final String extractAdId(String input) {
        Pattern regexPattern = Pattern.compile(config.getStringConfig().getReg());
        Matcher matcher = regexPattern.matcher(input);
        if (matcher.find() && matcher.group(0) != null) {
            // Only the text between the first and second "=" is kept: "u=12=3" gives "12". A match
            // with no text after its only "=" gives an empty string.
            return matcher.group(0).split("=", -1)[1];
        }
        return null;
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void pause() {

    }
}
