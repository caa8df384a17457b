/*
 * Verifies a Google NativeAd. prepareAd reads the mediation adapter class name and builds an
 * AdInfo holding the mediation credentials and any winning bidder id. It then asks AdapterFactory
 * for a matching parser and data provider pair. When no pair comes back, it falls back to a
 * NativeAdJsonConverter and a NativeAdData tagged GAM.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONObject;

public class NativeAdWrapper extends BaseAdVerifier<NativeAd> {

    public final AdSdk adSdk;

    public NativeAdWrapper(AdSdk adSdk, NativeAd nativeAd, AdVerificationReporter reporter, AHListener adapterListener) {
        super(nativeAd, AdFormat.NATIVE, reporter, adapterListener);
        this.adSdk = adSdk;
    }

    @Override
    public AdRequestData buildResultHolder(NativeAd resultBody, JSONObject result) {
        // Ignores both arguments and builds the holder from a null value and the provider's SDK.
        return new AdRequestData(null, adDataProvider.getSdk());
    }

    @Override
    public void prepareAd(NativeAd ad) {
        // This default is kept when the ad or its response info is null.
        String className = AdSdk.GAM.getName();
        if (ad != null && ad.getResponseInfo() != null) {
            className = ad.getResponseInfo().getMediationAdapterClassName();
        }
        AdInfo adInfo = new AdInfo(adSdk, ad);
        MediationResponseUtils.passMediationCredentials(ad != null ? ad.getResponseInfo() : null, adInfo);
        MediationResponseUtils.forwardBiddingWinner(ad, adInfo, className);
        // hasResponseId is checked after forwardBiddingWinner, which may have set the id.
        AdDataPair dataPair = AdapterFactory.createNativeAdWrapper(adSdk, adInfo.hasResponseId(), className, adInfo, ad);
        if (dataPair != null) {
            this.responseParser = dataPair.getData();
            this.adDataProvider = dataPair.getWrapper();
            return;
        }
        this.responseParser = new NativeAdJsonConverter();
        // The fallback tags GAM whatever adSdk was passed in.
        this.adDataProvider = new NativeAdData(AdSdk.GAM, new AdInfo(AdSdk.GAM, ad));
    }

    @Override
    public Object getAd() {
        // Returns null rather than the wrapped ad.
        return null;
    }
}
