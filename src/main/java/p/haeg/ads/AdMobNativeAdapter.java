/*
 * Wraps a custom-format native ad for verification. prepareAd builds the AdInfo, forwards the
 * bidding winner and installs the JSON converter and the data provider that later calls read.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import org.json.JSONObject;

public class AdMobNativeAdapter extends BaseAdVerifier<NativeCustomFormatAd> {

    public final AdSdk sdk;

    public AdMobNativeAdapter(AdSdk sdk, NativeCustomFormatAd ad, AdVerificationReporter adVerificationStatusPublisher, AHListener adVerificationInstructionListener) {
        super(ad, AdFormat.NATIVE, adVerificationStatusPublisher, adVerificationInstructionListener);
        this.sdk = sdk;
    }

    @Override
    public AdRequestData buildResultHolder(NativeCustomFormatAd ad, JSONObject additionalInfo) {
        // The SDK comes from adDataProvider, which prepareAd assigns, so this needs prepareAd to
        // have run first; the request id is left null.
        return new AdRequestData(null, adDataProvider.getAdSdk());
    }

    @Override
    public Object getAd() {
        // No ad object is exposed through this accessor; it always returns null.
        return null;
    }

    @Override
    public void prepareAd(NativeCustomFormatAd ad) {
        AdInfo adInfo = new AdInfo(sdk, ad);
        // The winner is forwarded with the fixed tag "AdMobAdapter" before the parser and provider
        // are replaced.
        MediationResponseUtils.forwardBiddingWinner(ad, adInfo, "AdMobAdapter");
        responseParser = new NativeAdJsonConverter();
        adDataProvider = new GamNativeAdapter(sdk, adInfo);
    }

}
