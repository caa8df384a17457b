/*
 * Verifies a Facebook native banner ad through the shared base verifier. prepareAd sets a native
 * serializer as the response parser and a native wrapper around an AdInfo that carries the
 * placement id. buildResultHolder then puts the placement id and the wrapper's SDK into the
 * request data, and destroyAdapter pauses that wrapper.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.NativeBannerAd;

import org.json.JSONObject;

public class FacebookNativeBannerAdapter extends BaseAdVerifier<NativeBannerAd> {

	public FacebookNativeBannerAdapter(NativeBannerAd ad, AdVerificationReporter parent, AHListener listener) {
		super(ad, AdFormat.NATIVE, parent, listener);
	}

	@Override
	public AdRequestData buildResultHolder(@NonNull NativeBannerAd ad, @Nullable JSONObject json) {
		return new AdRequestData(ad.getPlacementId(), adDataProvider.getAdSdk());
	}

	@Override
	public void destroyAdapter() {
		adDataProvider.pause();
	}

	@Override
	public void prepareAd(NativeBannerAd ad) {
		responseParser = new FacebookNativeSerializer();
		adDataProvider = new FacebookNativeWrapper(new AdInfo(AdSdk.FACEBOOK, ad, ad.getPlacementId()));
	}

	@Nullable
	@Override
	public Object getAd() {
		return null;
	}

}
