/*
 * Verifies a rewarded ad whose content comes from a markup parser rather than from the ad object
 * itself. The constructor stores the parser and then starts verification. initAdFromConfig builds
 * the ad source from the parser, and extractAdJson reads that source's payload as JSON.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import org.json.JSONObject;

public class ChartboostVideoRewardedAd extends AdVerificationBase {
    public final AdMarkupParser config;

    @Override
    public Object getAdPayload(final Object adObject) {
        return config.getPayload();
    }

    @Override
    public void attach(final Object ad) {
    }

    @Override
    public Object resolveAdObject(final Object ad, final String adUnitId) {
        return null;
    }

    public ChartboostVideoRewardedAd(
        final AdVerificationReporter parent,
        final AHListener listener,
        final AdQualityTimeout timeout,
        final AdInfo adInfo,
        final AdMarkupParser config,
        final Object adObj
    ) {
        super(parent, listener, timeout, adInfo, adObj, AdFormat.REWARDED);
        this.config = config;
        // Comes after config is assigned, because initAdFromConfig and getAdPayload both read
        // config.
        startVerification(adObj, adInfo);
    }

    @Override
    public void initAdFromConfig(final Object ad, final AdInfo adInfo) {
        adSource = new ChartboostRewardedAd(ad, adInfo, AdTemplateType.REWARDED_AD_JSON, config);
    }

    @Override
    public JSONObject extractAdJson(final Object adObj) {
        final Object adJson = adSource.getAdPayload().getPayload();
        if (adJson != null) {
            // The cast expects a JSONObject payload; any other non-null type throws
            // ClassCastException.
            return (JSONObject) adJson;
        }
        return null;
    }
}
