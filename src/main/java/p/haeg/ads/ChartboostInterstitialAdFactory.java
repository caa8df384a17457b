/*
 * Builds the inner lifecycle for an interstitial. It reads the registered CHARTBOOST interstitial
 * config, parses the ad markup against the Activity, and picks the ad type from the parsed
 * response. XML markup is checked before video, and anything else becomes a static ad, so a
 * response that reports both XML and video is treated as XML.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public class ChartboostInterstitialAdFactory implements AdFactory {

    @Override
    public AdLifecycle create(AdVerificationReporter rootContainer, AHListener sdkRootListener, AdQualityTimeout adRoot, AdInfo adContext, Object activity) {
        // The adapter registered for this network and format must be a ChartboostAdConfig, or the
        // cast throws.
        ChartboostAdConfig config = (ChartboostAdConfig) AdapterManager.getInstance().getAdapter(AdSdk.CHARTBOOST, AdFormat.INTERSTITIAL);
        AdMarkupParser response = new AdMarkupParser(config, adContext.getSdk(), AdFormat.INTERSTITIAL);
        // The parser receives the Activity only through a weak reference.
        response.parseResponse(new WeakReference<>(activity));
        if (response.isXmlAd()) {
            return new InterstitialVastAd(rootContainer, sdkRootListener, adRoot, adContext, response, activity);
        }
        if (response.isVideoAd()) {
            return new InterstitialAdHandler(rootContainer, sdkRootListener, adRoot, adContext, response, activity);
        }
        // ChartboostStaticAd takes the parser before the AdInfo, unlike the two constructors
        // above.
        return new ChartboostStaticAd(rootContainer, sdkRootListener, adRoot, response, adContext, activity);
    }
}
