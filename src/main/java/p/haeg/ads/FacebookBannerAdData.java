/*
 * Exposes a Facebook banner's data through AdAdapter by searching the ad object for a JSON block
 * described by the Facebook banner adapter config. The ad is held weakly. load fills metadata,
 * which then supplies the markup, request id and creative type. pause refreshes the config, and
 * reset clears the reference, the metadata and the AdInfo.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FacebookBannerAdData implements AdAdapter {

    /**
     * Weak so this wrapper does not keep the ad alive; once the ad is collected, getView returns
     * null and load searches a null root.
     */
    public final WeakReference<Object> adRef;
    public final AdInfo adInfo;
    public AdDataConfig adConfig;
    public JSONObject metadata;

    public FacebookBannerAdData(@NonNull Object markupIssue,
                                  @NonNull AdInfo markupHolderfo) {
        this.adRef = new WeakReference<>(markupIssue);
        this.adInfo = markupHolderfo;
        initAdConfig();
    }

    @Override
    public void load(@Nullable Object object) {
        // The argument is ignored; the search starts from the weakly held ad, using the config's
        // me, keys and md values for the ad SDK and BANNER. When nothing is found metadata stays
        // null, and getContent and getImpressionId return null.
        metadata = JsonFieldSearcher.findJsonObject(adRef.get(), adConfig.getDataConfig().getMe(), adConfig.getDataConfig().getKeys(), adConfig.getDataConfig().getActualMd(getAdSdk(), AdFormat.BANNER));
    }

    @Override
    public String getCreativeId(@Nullable Object objectWithMarkup) {
        String creativeType = null;
        // A non-empty config value from AdInfo for the same SDK wins. Otherwise "ct" comes from
        // metadata (optString gives "" when the key is missing). The result is null only when
        // there is no config value and no metadata.
        if (!TextUtils.isEmpty(adInfo.getConfigIfSameSdk(getAdSdk(), getSdk()))) {
            creativeType = adInfo.getConfigIfSameSdk(getAdSdk(), getSdk());
        } else if (metadata != null){
            creativeType = metadata.optString("ct");
        }
        return creativeType;
    }

    @NonNull
    @Override
    public AdSdk getSdk() {
        return AdSdk.FACEBOOK;
    }

    @Override
    public String getContent() {
        return metadata != null ? metadata.optString("markup") : null;
    }

    @Override
    public String getImpressionId() {
        return metadata != null ? metadata.optString("request_id") : null;
    }

    @Override
    public String getAdUnitId() {
        return null;
    }

    @Override
    public Double getPrice() {
        return 0.0;
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public void setActivity(Activity currentActivity) {
        //no impl
    }

    @Override
    public void markStarted() {
        //no impl
    }

    @Nullable
    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Nullable
    @Override
    public ViewGroup getViewGroup() {
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @NonNull
    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    public final void initAdConfig() {
        adConfig = (AdDataConfig) AdapterManager.getInstance().getAdapter(AdSdk.FACEBOOK, AdFormat.BANNER);
    }

    @Override
    public void pause() {
        // Re-fetches the adapter config instead of pausing anything, so a later load uses the
        // current config.
        initAdConfig();
    }

    @Override
    public void reset() {
        adRef.clear();
        metadata = null;
        adInfo.clearData();
    }

}
