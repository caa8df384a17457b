/*
 * Verification wrapper for an AppLovin interstitial. The constructor looks up the AppLovin
 * interstitial config and then starts verification. An AppLovinInterstitialAdapter serves as the
 * ad source and supplies the ad's JSON payload. On detach, the wrapper hands the current activity
 * to that source if it is AppLovin's full-screen activity.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinFullscreenActivity;

import org.json.JSONObject;

public class AppLovinInterstitialWrapper extends AdVerificationBase {

	public GenericAdNetworkConfig appLovinAd;
	public final AdMarkupHolder eventHandler;

	public AppLovinInterstitialWrapper(AdVerificationReporter verificationReporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, AdMarkupHolder eventHandler, Object adObject) {
		super(verificationReporter, listener, timeout, adInfo, adObject, AdFormat.INTERSTITIAL);
		// eventHandler is assigned before startVerification runs, so initAdFromConfig gets a
		// non-null handler if it is reached from there.
		this.eventHandler = eventHandler;
		this.initAppLovinAd();
		this.startVerification(adObject, adInfo);
	}

	@Override
	public void initAdFromConfig(Object adObject, AdInfo adInstance) {
		adSource = new AppLovinInterstitialAdapter(adObject, adInstance, AdTemplateType.INTERSTITIAL_AD_JSON, this.eventHandler);
	}

	@Override
	public Object resolveAdObject(Object adObject, String refreshSuggestion) {
		return adObject;
	}

	@Override
	public JSONObject extractAdJson(Object adObject) {
		Object content = adSource.getAdPayload().getPayload();
		// The payload is cast straight to JSONObject, so it must be one; a null payload gives
		// null.
		return content != null ? (JSONObject) content : null;
	}

	@Override
	public void detach(Object adObject) {
		// The class check comes first, so the instanceof test below runs only when AppLovin's
		// activity class is on the classpath.
		if (AppUtils.isClassPresent("com.applovin.adview.AppLovinFullscreenActivity")) {
			Activity activity = ReflectionUtils.getCurrentActivity();
			if (activity instanceof AppLovinFullscreenActivity) {
				adSource.setActivity(activity);
			}
		}
	}

	public final void initAppLovinAd() {
		this.appLovinAd = (GenericAdNetworkConfig) AdapterManager
				.getInstance()
				.getAdapter(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
	}

	@Override
	public Object getAdPayload(Object adPayloadExtra) {
		return null;
	}
}
