/*
 * Verifies an IronSource rewarded ad. The constructor loads the registered IronSource rewarded
 * config and then starts verification. initAdFromConfig builds an IronSourceRewardedAd from the ad
 * object, its AdInfo and that config. getAdPayload resolves a ControllerActivity, either the
 * passed object or the current activity, and gives it to the ad source. attach only reports the ad
 * as not verified.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.ironsource.sdk.controller.ControllerActivity;

import org.json.JSONObject;

public class IronSourceRewardedVerifier extends AdVerificationBase {

    public IronSourceRewardedConfig rewardedAdapter;

    public IronSourceRewardedVerifier(AdVerificationReporter reporter, AHListener adListener, AdQualityTimeout callback, AdInfo adConfiguration, Object destroyListener) {
        super(reporter, adListener, callback, adConfiguration, destroyListener, AdFormat.REWARDED);
        // initAdapter runs before startVerification, so rewardedAdapter is already set if
        // initAdFromConfig runs during verification.
        initAdapter();
        startVerification(destroyListener, adConfiguration);
    }

    @Override
    public void initAdFromConfig(Object adObj, AdInfo adInfo) {
        this.adSource = new IronSourceRewardedAd(adObj, adInfo, rewardedAdapter);
    }

    @Override
    public JSONObject extractAdJson(Object adObj) {
        Object payload = adSource.getAdPayload().getPayload();
        // A non-null payload must be a JSONObject, or the cast throws.
        return payload != null ? (JSONObject) payload : null;
    }

    @Override
    public Object getAdPayload(Object adObj) {
        // Checked first so the ControllerActivity type is used only when the library is present.
        if (!AppUtils.isClassPresent("com.ironsource.sdk.controller.ControllerActivity")) {
            return null;
        }
        if (adObj instanceof ControllerActivity) {
            adSource.setActivity((Activity) adObj);
            return adObj;
        }
        try {
            // A null current activity is stored and returned as null; another activity type
            // throws, which leaves the ad source untouched and returns null.
            ControllerActivity controllerActivity = (ControllerActivity) ReflectionUtils.getCurrentActivity();
            adSource.setActivity(controllerActivity);
            return controllerActivity;
        } catch (ClassCastException e) {
            return null;
        }
    }

    public final void initAdapter() {
        this.rewardedAdapter = ((IronSourceRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.IRONSOURCE, AdFormat.REWARDED));
    }

    @Override
    public void attach(Object key) {
        listener.reportNotVerified(adConfig.getAd(), AdFormat.REWARDED, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.IRONSOURCE, adCallback);
    }

    @Override
    public Object resolveAdObject(Object object, String config) {
        // Returns the object unchanged and ignores config.
        return object;
    }
}
