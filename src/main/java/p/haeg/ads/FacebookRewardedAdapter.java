/*
 * Runs verification of a Facebook rewarded ad on top of AdVerificationBase. The constructor first
 * looks up the registered Facebook rewarded config, then starts verification, where
 * initAdFromConfig wraps the ad in a FacebookRewardedJsonAd. extractAdJson returns that wrapper's
 * payload as JSON, and resolveAdObject finds the RewardedVideoAd instance either directly or by
 * searching the object graph using configured details.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.RewardedVideoAd;

import org.json.JSONObject;

public class FacebookRewardedAdapter extends AdVerificationBase {

    public FacebookRewardedConfig rewardedAdapter;

    public FacebookRewardedAdapter(AdVerificationReporter context, AHListener listener, AdQualityTimeout adConfig, AdInfo config, Object content) {
        super(context, listener, adConfig, config, content, AdFormat.REWARDED);
        // initAdapter must run first, because resolveAdObject reads rewardedAdapter.
        initAdapter();
        startVerification(content, config);
    }

    @Override
    public void initAdFromConfig(Object adViewBeingVerified, AdInfo adInfo) {
        adSource = new FacebookRewardedJsonAd(adViewBeingVerified, adInfo);
    }

    @Override
    public JSONObject extractAdJson(Object adSource) {
        // The adSource argument is ignored; the payload is read from the field, and it must be a
        // JSONObject or the cast throws.
        Object ad = null;
        if (this.adSource.getAdPayload().getPayload() != null) {
            ad = (JSONObject) this.adSource.getAdPayload().getPayload();
        }
        if (ad != null) {
            return (JSONObject) ad;
        }
        return null;
    }

    public final void initAdapter() {
        // The registry entry for Facebook rewarded must be a FacebookRewardedConfig, or this cast throws.
        rewardedAdapter = (FacebookRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.FACEBOOK, AdFormat.REWARDED);

    }

    @Override
    public Object getAdPayload(Object content) {
        return null;
    }

    @Override
    public Object resolveAdObject(Object ad, String adId) {
        // Returns null without touching RewardedVideoAd when that class is not present in the app.
        if (AppUtils.isClassPresent("com.facebook.ads.RewardedVideoAd")) {
            if (ad instanceof RewardedVideoAd) {
                return ad;
            } else {
                // The search path comes from the config's generic details for the ad's SDK and the
                // REWARDED format.
                return ActivityFinder.findInstanceWithDepth(RewardedVideoAd.class, ad, rewardedAdapter.getGenericDetails().getActualMd(adSource.getAdSdk(), AdFormat.REWARDED));
            }
        }
        return null;
    }
}
