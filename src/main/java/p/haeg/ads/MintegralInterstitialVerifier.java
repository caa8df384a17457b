/*
 * Verifies a Mintegral interstitial ad within the shared verification flow. The constructor loads
 * the registered Mintegral interstitial adapter before startVerification, and initAdFromConfig
 * hands that adapter to a new MintegralInterstitialAd source. detach reloads the source from
 * Mintegral's video activity when that activity is in front. extractAdJson returns the source's
 * payload as a JSONObject.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.reward.player.MBRewardVideoActivity;

import org.json.JSONObject;

public class MintegralInterstitialVerifier extends AdVerificationBase {
    
    public MintegralInterstitialConfig mintegralAd;
    
    public MintegralInterstitialVerifier(AdVerificationReporter parent, AHListener listener, AdQualityTimeout baseConfig, AdInfo adInfo, Object object) {
        super(parent, listener, baseConfig, adInfo, object, AdFormat.INTERSTITIAL);
        // mintegralAd must be assigned before startVerification, so that initAdFromConfig has it
        // if verification calls it.
        loadMintegralAd();
        startVerification(object, adInfo);
    }
    
    @Override
    public void initAdFromConfig(Object object, AdInfo adInfo) {
        adSource = new MintegralInterstitialAd(object, adInfo, mintegralAd);
    }
    
    @Override
    public void detach(Object object) {
        if (!AppUtils.isClassPresent("com.mbridge.msdk.reward.player.MBRewardVideoActivity")) {
            return;
        }
        Activity currentActivity = ReflectionUtils.getCurrentActivity();
        if (currentActivity instanceof MBRewardVideoActivity) {
            adSource.load(currentActivity);
        }
    }
    
    @Override
    public JSONObject extractAdJson(Object object) {
        // The cast assumes the payload is a JSONObject; a non-null payload of any other type
        // throws ClassCastException.
        var jsonObject = adSource.getAdPayload().getPayload();
        if (jsonObject != null) {
            return (JSONObject) jsonObject;
        } else {
            return null;
        }
    }
    
    @Override
    public Object resolveAdObject(Object object, String action) {
        return object;
    }
    
    @Override
    public Object getAdPayload(Object ad) {
        // Returns the SDK-wide config, whatever ad is passed in.
        return SdkManager.INSTANCE.getSdkConfig();
    }
    
    public final void loadMintegralAd() {
        this.mintegralAd = (MintegralInterstitialConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.INTERSTITIAL);
    }
}
