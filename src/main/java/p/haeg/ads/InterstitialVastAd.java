/*
 * An interstitial ad lifecycle for VAST content. The constructor runs the base setup and then
 * handleAd. The attachAd hook builds the ad-data adapter with the INTERSTITIAL_VAST template and
 * the stored markup parser.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class InterstitialVastAd extends BaseAdAdapter {

    public final AdMarkupParser vastOptions;

    public InterstitialVastAd(AdVerificationReporter parent, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, AdMarkupParser vastOptions, Object adObject) {
        super(parent, listener, timeout, adInfo, adObject, AdFormat.INTERSTITIAL);
        // Must be set before handleAd, because attachAd reads it when handleAd reaches it.
        this.vastOptions = vastOptions;
        handleAd(adObject, adInfo);
    }

    @Override
    public void attachAd(Object adObject, AdInfo adInfo) {
        adapter = new ChartboostInterstitialAdData(adObject, adInfo, AdTemplateType.INTERSTITIAL_VAST, vastOptions);
    }

    @Override
    public void attach(Object adObject) {
    }
}
