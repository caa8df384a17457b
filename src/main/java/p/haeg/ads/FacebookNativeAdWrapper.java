/*
 * Connects a Facebook native ad to the shared verifier: prepareAd installs the response parser and
 * a data provider built from an AdInfo keyed by the ad's placement ID, and buildResultHolder pairs
 * that placement ID with the provider's SDK.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.NativeAd;

import org.json.JSONObject;

public class FacebookNativeAdWrapper extends BaseAdVerifier<NativeAd> {

    public FacebookNativeAdWrapper(NativeAd adView, AdVerificationReporter adMetaView, AHListener ahListener) {
        super(adView, AdFormat.NATIVE, adMetaView, ahListener);
    }


    @Override
    public void prepareAd(NativeAd adView) {
        responseParser = new FacebookNativeSerializer();
        adDataProvider = new FacebookNativeAd(new AdInfo(AdSdk.FACEBOOK, adView, adView.getPlacementId()));
    }

    @Override
    public AdRequestData buildResultHolder(NativeAd adView, JSONObject json) {
        // Depends on prepareAd having set adDataProvider first; otherwise this call dereferences
        // null.
        AdSdk adInfo = adDataProvider.getAdSdk();
        return new AdRequestData(adView.getPlacementId(), adInfo);
    }

    @Override
    public Object getAd() {
        return null;
    }
}
