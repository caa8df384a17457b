/*
 * Verifies InMobi native ads. prepareAd resets the asset extractor and wraps the native object in
 * NativeInMobiAdapter, with an AdInfo for INMOBI and an empty string. buildResultHolder then
 * creates AdRequestData from that provider's unit id and SDK.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.inmobi.ads.InMobiNative;

import org.json.JSONObject;

public class InMobiNativeAdapter extends BaseAdVerifier<InMobiNative> {

    public InMobiNativeAdapter(@NonNull InMobiNative nativeAd,
                               @NonNull AdVerificationReporter holder,
                               @NonNull AHListener listener) {
        super(nativeAd, AdFormat.NATIVE, holder, listener);
        responseParser = new InMobiNativeAssetExtractor();
    }

    @NonNull
    @Override
    public AdRequestData buildResultHolder(@Nullable InMobiNative adView, @Nullable JSONObject rawContent) {
        // Both arguments are ignored; the unit id and SDK come from adDataProvider, which
        // prepareAd assigns.
        return new AdRequestData(adDataProvider.getAdUnitId(), adDataProvider.getAdSdk());
    }

    @Override
    public void prepareAd(@Nullable InMobiNative objectWithMarkup) {
        responseParser = new InMobiNativeAssetExtractor();
        adDataProvider = new NativeInMobiAdapter(
                objectWithMarkup,
                new AdInfo(
                        AdSdk.INMOBI,
                        objectWithMarkup,
                        ""));
    }

    @Override
    public Object getAd() {
        return null;
    }

}
