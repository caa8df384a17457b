/*
 * Adapts a Facebook native ad to ExtendedAdAdapter. Loading, the impression ID, the creative ID
 * and the payload all come from a FacebookNativeMetadata built for the ad's SDK and the native
 * format. The remaining getters return fixed values: a price of 0, and no view, content, banner
 * size or mediation ID.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FacebookNativeAd implements ExtendedAdAdapter {

	public final FacebookNativeMetadata nativeAdHandler;
	public final AdInfo adData;

	public FacebookNativeAd(AdInfo adInfo) {
		this.adData = adInfo;
		this.nativeAdHandler = new FacebookNativeMetadata(adInfo.getSdk(), AdFormat.NATIVE);
	}

	@Override
	public AdSdk getSdk() {
		return AdSdk.FACEBOOK;
	}

	@Override
	public AdTemplateType getTemplateType() {
		return AdTemplateType.NATIVE_AD;
	}

	@Override
	public String getContent() {
		return null;
	}

	@Override
	public String getImpressionId() {
		// The impression ID is the request ID that the metadata handler found during load.
		return nativeAdHandler.getRequestId();
	}

	@Override
	public String getAdUnitId() {
		return adData.getUnitId();
	}

	@Override
	public AdPayload getAdPayload() {
		return nativeAdHandler;
	}

	@Override
	public Object getView() {
		return null;
	}

	@Override
	public Double getPrice() {
		// Reports a zero price, not null, so callers always get a number.
		return 0d;
	}

	@Override
	public String getResponseId() {
		return adData.getResponseId();
	}

	@Override
	public BannerSize getBannerSize() {
		return null;
	}

	@Override
	public AdSdk getAdSdk() {
		return adData.getSdk();
	}

	@Override
	public void reset() {
		// Clears the handler's loaded data as well as adData. Because both fields are final, the
		// adapter can be loaded again afterwards.
		nativeAdHandler.clear();
		adData.clearData();
	}

	@Override
	public void setActivity(Activity activity) {
		//no-op
	}

	@Override
	public void markStarted() {
		//no-op
	}

	@Override
	public ViewGroup getViewGroup() {
		return null;
	}

	@Override
	public String getMediationId() {
		return null;
	}

	@Override
	public String getCreativeId(Object object) {
		// The object argument is not used. The creative ID is whatever the handler stored as the
		// content type.
		return nativeAdHandler.getContentType();
	}

	@Override
	public void load(Object o) {
		nativeAdHandler.load(new WeakReference<Object>(o));
	}

	@Override
	public void pause() {
	   // Pausing reinitialises the metadata handler rather than doing nothing.
	   nativeAdHandler.reinit();
	}
}
