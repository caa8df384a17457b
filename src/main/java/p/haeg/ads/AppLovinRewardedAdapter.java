/*
 * Verifies a rewarded ad. It loads the rewarded config from the shared AdapterManager, builds
 * AppLovinRewardedAdData from that config and the activity holder, and on detach feeds the current
 * fullscreen activity into that data so its payload can be read back as JSON.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinFullscreenActivity;

import org.json.JSONObject;

public class AppLovinRewardedAdapter extends AdVerificationBase {

    public AppLovinRewardedConfig rewardedAd;
    public final AdMarkupHolder activityHolder;

    public AppLovinRewardedAdapter(AdVerificationReporter host, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, AdMarkupHolder activityHolder, Object ad) {
        super(host, listener, timeout, adInfo, ad, AdFormat.REWARDED);
        this.activityHolder = activityHolder;
        // The config is fetched before startVerification, so rewardedAd is already set when
        // verification begins.
        loadRewardedConfig();
        startVerification(ad, adInfo);
    }

    @Override
    public Object getAdPayload(Object ad) {
        return null;
    }

    @Override
    public void initAdFromConfig(Object ad, AdInfo adInfo) {
        // Creates adSource from the shared activity holder; detach and extractAdJson both read
        // adSource and need this to have run.
        adSource = new AppLovinRewardedAdData(ad, adInfo, AdTemplateType.REWARDED_AD_JSON, activityHolder);
    }

    @Override
    public void detach(Object ad) {
        // The class-presence check runs before the instanceof test, so the fullscreen activity
        // class is only touched when the library is on the classpath.
        if (AppUtils.isClassPresent("com.applovin.adview.AppLovinFullscreenActivity")) {
            Activity activity = ReflectionUtils.getCurrentActivity();
            if (activity instanceof AppLovinFullscreenActivity) {
                // Only a current activity that is the fullscreen activity is loaded; any other
                // activity, or none, leaves adSource unchanged.
                adSource.load(activity);
            }
        }

    }

    @Override
    public JSONObject extractAdJson(Object ad) {
        Object adJson = adSource.getAdPayload().getPayload();
        // A null payload gives null; a non-null payload is cast, so it must be a JSONObject.
        return adJson != null ? (JSONObject) adJson : null;

    }

    public final void loadRewardedConfig() {
        // The registry lookup is cast to AppLovinRewardedConfig, so the entry registered for this
        // network and format must be of that type.
        rewardedAd = (AppLovinRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.REWARDED);
    }

    @Override
    public Object resolveAdObject(Object ad, String mediationId) {
        // The ad is used as it is; the mediation id plays no part.
        return ad;
    }

}
