/*
 * Verifies Vungle rewarded ads. extractAdJson converts the ad source's payload to JSON only when
 * it is a Vungle Advertisement. getAdPayload takes the VungleActivity passed in, or else the
 * current activity, and hands it to the ad source. attach does not verify: it reports the ad as
 * not verified, with the reason AD_VALIDATED_ON_DISPLAY.
 */
package p.haeg.ads;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.vungle.warren.model.Advertisement;
import com.vungle.warren.ui.VungleActivity;

import org.json.JSONObject;

public class VungleRewardedAdapter extends AdVerificationBase {

    public VungleRewardedConfig vungleAd;

    public VungleRewardedAdapter(AdVerificationReporter parent, AHListener listener, AdQualityTimeout config, AdInfo unitData, Object ad) {
        super(parent, listener, config, unitData, ad, AdFormat.REWARDED);
        // The config is loaded before startVerification so that vungleAd, which initAdFromConfig
        // passes to RewardedAdapter, is already set.
        initVungleAd();
        startVerification(ad, unitData);
    }

    @Override
    public void initAdFromConfig(Object wrapper, AdInfo unitData) {
        adSource = new RewardedAdapter(wrapper, unitData, vungleAd);
    }

    @Override
    public void pause() {
        // pause only fetches the config again; the ad source keeps the config reference it was
        // built with.
        initVungleAd();
    }

    @Override
    public JSONObject extractAdJson(Object o) {
        if (adSource.getAdPayload() != null) {
            Object payload = adSource.getAdPayload().getPayload();
            if (payload instanceof Advertisement) {
                return JsonUtils.toJsonObject(payload);
            }
        }
        return null;
    }

    @Override
    public Object getAdPayload(Object activity) {
        // The class check comes before any use of VungleActivity, so without the Vungle SDK this
        // returns null instead of failing to load the class.
        if (!AppUtils.isClassPresent("com.vungle.warren.ui.VungleActivity")) return null;
        if (activity instanceof VungleActivity) {
            adSource.setActivity((VungleActivity) activity);
            return activity;
        } else {
            VungleActivity vungleActivity = null;
            try {
                // A current activity of another type throws ClassCastException, which becomes a
                // null result; a null current activity also returns null.
                vungleActivity = (VungleActivity) ReflectionUtils.getCurrentActivity();
                if (vungleActivity == null) return null;
                adSource.setActivity(vungleActivity);
            } catch (ClassCastException ignored) {
                return null;
            }
            return vungleActivity;
        }
    }

    public final void initVungleAd() {
        vungleAd = ((VungleRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.VUNGLE, AdFormat.REWARDED));
    }

    @Override
    public Object resolveAdObject(Object ad, String key) {
        return null;
    }

    @Override
    public void attach(Object wrapper) {
        // Each attach reports the ad as not verified; the wrapper argument is unused.
        listener.reportNotVerified(adConfig.getAd(), AdFormat.REWARDED, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.VUNGLE, adCallback);
    }
}
