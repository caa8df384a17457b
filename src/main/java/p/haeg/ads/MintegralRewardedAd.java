/*
 * Rewarded-ad verification that builds a MintegralRewardedWrapper from the rewarded config held by
 * the adapter manager and reads the ad's JSON payload through that wrapper. The container object
 * itself serves as the ad object, and the reward-video activity is handed to the wrapper when it
 * is the current one.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.reward.player.MBRewardVideoActivity;

import org.json.JSONObject;

public class MintegralRewardedAd extends AdVerificationBase {

    public MintegralRewardedConfig rewardedAd;

    public MintegralRewardedAd(AdVerificationReporter context, AHListener listener, AdQualityTimeout config, AdInfo adInfo, Object vgObj) {
        super(context, listener, config, adInfo, vgObj, AdFormat.REWARDED);
        // The config is fetched before verification starts, so initAdFromConfig has it when it
        // builds the wrapper.
        loadMintegralAd();
        startVerification(vgObj, adInfo);
    }

    @Override
    public Object resolveAdObject(Object containerObj, String adId) {
        return containerObj;
    }

    @Override
    public void initAdFromConfig(Object vgObj, AdInfo adInfo) {
        adSource = new MintegralRewardedWrapper(vgObj, adInfo, rewardedAd);
    }

   @Override
    public void detach(Object containerObj) {
       // Checking for the class first keeps the instanceof test from running when that activity
       // class is absent.
       if (AppUtils.isClassPresent("com.mbridge.msdk.reward.player.MBRewardVideoActivity")) {
           Activity activity = ReflectionUtils.getCurrentActivity();
           if (activity instanceof MBRewardVideoActivity) {
               adSource.setActivity(activity);
           }
       }
    }

    @Override
    public JSONObject extractAdJson(Object containerObj) {
        Object extractedAdObject = adSource.getAdPayload().getPayload();
        // A non-null payload that is not a JSONObject throws ClassCastException here.
        return extractedAdObject != null ? (JSONObject) extractedAdObject : null;
    }
    @Override
    public Object getAdPayload(Object containerObj) {
        return adSource.getAdPayload().getPayload();
    }

    public final void loadMintegralAd() {
        // The manager must hold a MintegralRewardedConfig under this SDK and format, or the cast throws.
        rewardedAd = (MintegralRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.REWARDED);
    }

}
