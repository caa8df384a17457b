/*
 * Verifier for a native campaign ad that chooses its wrapper and response parser in prepareAd. It
 * first asks AdapterFactory for a native wrapper pair for this SDK. When none comes back, it falls
 * back to a JSON extractor and a dedicated wrapper, each built around a fresh AdInfo carrying the
 * campaign unit id.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.foundation.entity.CampaignEx;

import org.json.JSONObject;

public class MintegralNativeAd extends BaseAdVerifier<CampaignEx> {

    public NativeConfig nativeConfig;

    public MintegralNativeAd(CampaignEx ad, AdVerificationReporter parent, AHListener listener) {
        super(ad, AdFormat.NATIVE, parent, listener);
        initAdapter();
        // Gives responseParser a starting value; prepareAd may later replace it.
        this.responseParser = new JsonDataExtractor();
    }

    @Override
    public AdRequestData buildResultHolder(CampaignEx ad, JSONObject config) {
        return new AdRequestData(ad.getCampaignUnitId(), adDataProvider.getSdk());
    }

    public final void initAdapter() {
        nativeConfig = (NativeConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.NATIVE);
    }

    @Override
    public void prepareAd(CampaignEx ad) {
        AdDataPair response = AdapterFactory.createNativeAdWrapper(AdSdk.MINTEGRAL, false, "mintegral", new AdInfo(AdSdk.MINTEGRAL, ad, ad.getCampaignUnitId()), ad);
        if (response != null) {
            responseParser = response.getData();
            adDataProvider = response.getWrapper();
        } else {
            responseParser = new JsonDataExtractor();
            adDataProvider = new MintegralNativeAdWrapper(ad, new AdInfo(AdSdk.MINTEGRAL, ad, ad.getCampaignUnitId()));
        }
    }

    @Override
    public Object getAd() {
        return null;
    }
}
