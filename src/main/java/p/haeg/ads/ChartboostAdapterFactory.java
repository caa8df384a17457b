/*
 * Builds the rewarded-ad lifecycle object for a Chartboost ad. It parses the ad's markup with the
 * Chartboost rewarded config, then picks a VAST adapter for XML markup, a video adapter for video
 * markup and a basic adapter otherwise. The same parser goes to whichever adapter is chosen.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public class ChartboostAdapterFactory implements AdFactory {

    @Override
    public AdLifecycle create(AdVerificationReporter parent, AHListener listener, AdQualityTimeout config, AdInfo unitData, Object ad) {
        ChartboostAdConfig urlsConfig = (ChartboostAdConfig) AdapterManager.getInstance().getAdapter(AdSdk.CHARTBOOST, AdFormat.REWARDED);
        AdMarkupParser parser = new AdMarkupParser(urlsConfig, unitData.getSdk(), AdFormat.REWARDED);
        parser.parseResponse(new WeakReference<>(ad));
        // XML is tested first, so markup that passes both checks gets the VAST adapter.
        if (parser.isXmlAd()) {
            return new ChartboostVastRewardedAd(parent, listener, config, unitData, parser, ad);
        } else if (parser.isVideoAd()) {
            return new ChartboostVideoRewardedAd(parent, listener, config, unitData, parser, ad);
        } else {
            return new ChartboostBasicAdapter(parent, listener, config, parser, unitData, ad);
        }
    }
}
