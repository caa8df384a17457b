/*
 * Adapter for a Mintegral native ad. It keeps the ad view through a weak reference and delegates
 * loading, payload, HTML content, request id, placement and creative id to a MintegralCampaignAd
 * built from the Mintegral native config. Price is a fixed 0.0 and mediation id is null.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class MintegralNativeAdWrapper implements ExtendedAdAdapter {

	public final WeakReference<Object> adRef;
	public final MintegralCampaignAd nativeManager;
	public final AdInfo adInstance;

	public MintegralNativeAdWrapper(Object adObject, AdInfo adInfo) {
		this.adRef = new WeakReference<>(adObject);
		this.adInstance = adInfo;
		// Built from the adapter config registered for Mintegral native ads, with the SDK read
		// from adInfo, so adInfo must be non-null.
		this.nativeManager = new MintegralCampaignAd((NativeConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.NATIVE), adInstance.getSdk(), AdFormat.NATIVE);
	}

	@Override
	public void load(Object object) {
		this.nativeManager.load(new WeakReference<>(object));
	}

	@Override
	public void pause() {
		// Pausing releases the campaign holder's data rather than suspending playback.
		this.nativeManager.release();
	}

	@Override
	public AdPayload getAdPayload() {
		return this.nativeManager;
	}

	@Override
	public AdSdk getSdk() {
		return AdSdk.MINTEGRAL;
	}

	@Override
	public AdTemplateType getTemplateType() {
		return AdTemplateType.NATIVE_AD;
	}

	@Override
	public String getContent() {
		return this.nativeManager.getAdHtml();
	}

	@Override
	public String getImpressionId() {
		return this.nativeManager.getRequestId();
	}

	@Override
	public String getAdUnitId() {
		return this.nativeManager.getPlacementId();
	}

	@Override
	public Double getPrice() {
		return 0.0;
	}

	@Override
	public Object getView() {
		return this.adRef.get();
	}

	@Override
	public void markStarted() {
		//no need
	}

	@Override
	public void setActivity(Activity activity) {
		//no need
	}

	@Override
	public String getResponseId() {
		return this.adInstance.getResponseId();
	}

	@Override
	public ViewGroup getViewGroup() {
		// Reads the ad object from adInstance, not from adRef, and gives null when that object is
		// not a ViewGroup.
		return adInstance.getAd() instanceof ViewGroup ? (ViewGroup) adInstance.getAd() : null;
	}

	@Override
	public BannerSize getBannerSize() {
		return new BannerSize(AdFormat.NATIVE);
	}

	@Override
	public AdSdk getAdSdk() {
		return this.adInstance.getSdk();
	}

	@Override
	public String getMediationId() {
		return null;
	}

	@Override
	public void reset() {
		if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
			ViewGroup adView = ((ViewGroup) adRef.get());
			adView.setOnHierarchyChangeListener(null);
		}
		// The hierarchy listener is removed while the view is still reachable; only then are the
		// reference, campaign data and ad info cleared.
		adRef.clear();
		this.nativeManager.clear();
		this.adInstance.clearData();
	}

	@Override
	public String getCreativeId(Object adView) {
		// A non-empty config value from adInstance for this SDK takes priority; otherwise the
		// creative id found by the campaign holder is used.
		return !TextUtils.isEmpty(this.adInstance.getConfigIfSameSdk(this.getAdSdk(), this.getSdk())) ? this.adInstance.getConfigIfSameSdk(this.getAdSdk(), this.getSdk()) : this.nativeManager.getCreativeId();
	}
}
