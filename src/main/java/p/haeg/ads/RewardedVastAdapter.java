/*
 * Adapts AppLovin rewarded VAST ads. The constructor passes the ad and AdInfo to handleAd, and
 * attachAd wraps them in AppLovinRewardedAdData with REWARDED_AD_VAST and the supplied markup
 * holder. pause delegates to that wrapper, and detach hands it the AppLovin fullscreen activity.
 */
package p.haeg.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinFullscreenActivity;

public class RewardedVastAdapter extends BaseAdAdapter {

    public final AdMarkupHolder rewardedConfig;

    public RewardedVastAdapter(@NonNull AdVerificationReporter holder,
                               @NonNull AHListener listener,
                               @NonNull AdQualityTimeout builtInBlockListConfig,
                               @NonNull AdInfo adInfo,
                               @NonNull AdMarkupHolder rewardedConfig,
                               @Nullable Object markupIssue) {
        super(holder, listener, builtInBlockListConfig, adInfo, markupIssue, AdFormat.REWARDED);
        // Assigned before handleAd runs, so any attachAd call made from there sees a set value.
        this.rewardedConfig = rewardedConfig;
        handleAd(markupIssue, adInfo);
    }

    @Override
    public void attachAd(@Nullable Object ad, @Nullable AdInfo adInfo) {
        adapter = new AppLovinRewardedAdData(
                ad,
                adInfo,
                AdTemplateType.REWARDED_AD_VAST,
                rewardedConfig);
    }

    @Override
    public void pause() {
        adapter.pause();
    }

    @Override
    public void detach(@Nullable Object object) {
        if (AppUtils.isClassPresent("com.applovin.adview.AppLovinFullscreenActivity")) {
            Activity activity = ReflectionUtils.getCurrentActivity();
            if (activity instanceof AppLovinFullscreenActivity) {
                adapter.setActivity(activity);
            }
        }
    }

}
