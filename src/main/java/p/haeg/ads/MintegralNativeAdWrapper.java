package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Wraps a Mintegral native ad for the verification engine. The ad object is held weakly, so this
 * wrapper does not keep it alive.
 */
public class MintegralNativeAdWrapper implements ExtendedAdAdapter {

	public final WeakReference<Object> adRef;
	public final MintegralCampaignAd nativeManager;
	public final AdInfo adInstance;

	public MintegralNativeAdWrapper(Object adObject, AdInfo adInfo) {
		this.adRef = new WeakReference<>(adObject);
		this.adInstance = adInfo;
		// The manager gets the Mintegral native config but the instance's own SDK, and the two can
		// differ.
		this.nativeManager = new MintegralCampaignAd((NativeConfig) AdapterManager.getInstance().getAdapter(AdSdk.MINTEGRAL, AdFormat.NATIVE), adInstance.getSdk(), AdFormat.NATIVE);
	}

	@Override
	public void setAdObject(Object object) {
		// Replaces only the manager's reference. getAd still returns the object given to the
		// constructor.
		this.nativeManager.setAdRef(new WeakReference<>(object));
	}

	@Override
	public void release() {
		this.nativeManager.release();
	}

	@Override
	public AdPayload getNativeManager() {
		return this.nativeManager;
	}

	@Override
	public AdSdk getSdk() {
		return AdSdk.MINTEGRAL;
	}

	@Override
	public AdTemplateType getAdType() {
		return AdTemplateType.NATIVE_AD;
	}

	@Override
	public String getAdTitle() {
		return this.nativeManager.getAdHtml();
	}

	@Override
	public String getAdBody() {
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
	public Object getAd() {
		return this.adRef.get();
	}

	@Override
	public void onPause() {
		//no need
	}

	@Override
	public void onActivityAttached(Activity activity) {
		//no need
	}

	@Override
	public String getPlacementId() {
		return this.adInstance.getResponseId();
	}

	@Override
	public ViewGroup getAdView() {
		// Returns null when the ad is not a view.
		return adInstance.getAd() instanceof ViewGroup ? (ViewGroup) adInstance.getAd() : null;
	}

	@Override
	public BannerSize getBannerInfo() {
		return new BannerSize(AdFormat.BANNER);
	}

	@Override
	public AdSdk getInstanceSdk() {
		return this.adInstance.getSdk();
	}

	@Override
	public String getExtraInfo() {
		return null;
	}

	@Override
	public void clear() {
		// The hierarchy listener is removed before the reference is cleared, because the view
		// cannot be reached afterwards.
		if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
			ViewGroup adView = ((ViewGroup) adRef.get());
			adView.setOnHierarchyChangeListener(null);
		}
		adRef.clear();
		this.nativeManager.clear();
		this.adInstance.clearData();
	}

	@Override
	public String resolveTitle(Object adView) {
		// Prefers a non-empty value from getConfigIfSameSdk and falls back to the creative id.
		return !TextUtils.isEmpty(this.adInstance.getConfigIfSameSdk(this.getInstanceSdk(), this.getSdk())) ? this.adInstance.getConfigIfSameSdk(this.getInstanceSdk(), this.getSdk()) : this.nativeManager.getCreativeId();
	}
}
