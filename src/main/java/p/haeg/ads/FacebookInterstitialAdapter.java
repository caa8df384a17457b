/*
 * Interstitial verification for Facebook Audience Network ads: builds a FacebookInterstitialAdData
 * at startup, gives it the current activity on detach, and exposes the ad's payload as a
 * JSONObject.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.AudienceNetworkActivity;

import org.json.JSONObject;

public class FacebookInterstitialAdapter extends AdVerificationBase {

    public FacebookInterstitialAdapter(AdVerificationReporter adVerificationReporter, AHListener adSdkListener, AdQualityTimeout adConfig, AdInfo adInfo, Object obj) {
        super(adVerificationReporter, adSdkListener, adConfig, adInfo, obj, AdFormat.INTERSTITIAL);
        startVerification(obj, adInfo);
    }

    @Override
    public void initAdFromConfig(Object ad, AdInfo adInfo) {
        adSource = new FacebookInterstitialAdData(ad, adInfo);
    }

    @Override
    public void detach(Object ad) {
        // Checked first so the instanceof test below never loads AudienceNetworkActivity when that
        // SDK class is absent, which would throw NoClassDefFoundError.
        if (AppUtils.isClassPresent("com.facebook.ads.AudienceNetworkActivity")) {
            Activity activity = ReflectionUtils.getCurrentActivity();
            if (activity instanceof AudienceNetworkActivity) {
                adSource.setActivity(activity);
            }
        }
    }


    @Override
    public Object getAdPayload(Object ad) {
        // Ignores its argument and returns the ad held by adConfig.
        return adConfig.getAd();
    }

    @Override
    public JSONObject extractAdJson(Object ad) {
        Object jsonObject = adSource.getAdPayload().getPayload();
        // Casts any non-null payload, so a payload of another type throws ClassCastException.
        return jsonObject != null ? (JSONObject) jsonObject : null;
    }

    @Override
    public Object resolveAdObject(Object ad, String methodName) {
        return ad;
    }
}
