/*
 * Creates a rewarded-ad adapter whose inner adapter is a ChartboostRewardedAd set up with the VAST
 * rewarded template and the markup parser. The constructor passes no ad object to the base class
 * or to handleAd.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class ChartboostVastRewardedAd extends BaseAdAdapter {

    public final AdMarkupParser rewardedConfig;

    public ChartboostVastRewardedAd(AdVerificationReporter blockListener, AHListener adListener, AdQualityTimeout sdkConfig, AdInfo adConfig, AdMarkupParser rewardedConfig, Object ad) {
        super(blockListener, adListener, sdkConfig, adConfig, null, AdFormat.REWARDED);
        // Assigned before handleAd because attachAd reads this field to build the inner adapter.
        this.rewardedConfig = rewardedConfig;
        handleAd(null, adConfig);
    }

    @Override
    public void attach(Object ad) {
    }

    @Override
    public void attachAd(Object adObject, AdInfo adConfig) {
        this.adapter = new ChartboostRewardedAd(adObject, adConfig, AdTemplateType.REWARDED_AD_VAST, rewardedConfig);
    }
}
