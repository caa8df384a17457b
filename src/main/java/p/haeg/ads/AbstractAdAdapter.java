/*
 * Base for ad adapters that pair one ad with a state controller and an SDK-specific adapter. The
 * constructor builds the AdWebViewController from the reporter, listener, timeout and the ad held
 * in adData. Subclasses then call bindAd, which fills adapter through attachAd and starts the
 * controller with it. State, destroy and onStop delegate to the controller, while start tears
 * everything down and nulls every field.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public abstract class AbstractAdAdapter implements AdLifecycle {

	public AdVerificationReporter adConfig;
	public AHListener listener;
	public AdQualityTimeout adContainer;

	public AdAdapter adapter;
	public AdWebViewController adStateManager;
	public AdInfo adData;


	public AbstractAdAdapter(AdVerificationReporter adConfig, AHListener listener, AdQualityTimeout adContainer, AdInfo adData, Object ad, AdFormat adFormat) {
		this.adConfig = adConfig;
		this.listener = listener;
		this.adContainer = adContainer;
		this.adData = adData;
		adStateManager = new AdWebViewController(adConfig, listener, adContainer, adData.getAd(), adFormat);
	}


	/**
	 * Order matters: attachAd must set adapter before trackEvent hands it to the controller's
	 * start.
	 */
	public void bindAd(Object ad, AdInfo adData, AdTemplateType response) {
		attachAd(ad, adData);
		trackEvent(adData.getUnitId(), response);
	}

	public abstract void attachAd(Object ad, AdInfo adData);

	@Override
	public AdStateResult getState() {
		return adStateManager.getState();
	}

	@Override
	public AdSdk getSdk() {
		return adapter.getSdk();
	}

	@Override
	public void destroy() {
		adStateManager.reload();
	}

	@Override
	public void onStop() {
		adStateManager.onBridgeReset();
	}

	public final void trackEvent(String tag, AdTemplateType response) {
		adStateManager.start(tag, adapter, response);
	}

	@Override
	public void start() {
		if (adStateManager != null) {
			adStateManager.release();
			adStateManager = null;
		}
		if (adapter != null) {
			adapter.reset();
			adapter = null;
		}
		if (adData != null) {
			adData.clearData();
			adData = null;
		}
		listener = null;
		adConfig = null;
		adContainer = null;
	}

}
