/*
 * Tracks an AppLovin rewarded ad shown as a web creative. The constructor loads the registered
 * rewarded config, then bindAd creates an AppLovinRewardedAdData adapter and starts the state
 * controller. attach loads the ad, collects URLs from its JSON payload and reports the ad as
 * validated on display. When AppLovin's fullscreen activity is in front, detach searches it for a
 * WebView and hands that view and the collected URLs to the controller.
 */
package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.applovin.adview.AppLovinFullscreenActivity;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONObject;

public class AppLovinStaticRewardedAd extends AbstractAdAdapter {


	public final AdMarkupHolder adInfo;
	public AppLovinRewardedConfig rewardedAd;
	public Set<String> trackingUrls;

	public AppLovinStaticRewardedAd(AdVerificationReporter adConfig, AHListener listener, AdQualityTimeout adContainer, AdInfo adData, AdMarkupHolder adPayload, Object ad) {
		super(adConfig, listener, adContainer, adData, ad, AdFormat.REWARDED);

		adInfo = adPayload;
		loadRewardedAd();
		bindAd(ad, adData, null);
	}

	@Override
	public void attachAd(Object ad, AdInfo adData) {
		adapter = new AppLovinRewardedAdData(ad, adData, null, adInfo);
	}

	@Override
	public void detach(Object ad) {
		// Checking that the class exists first keeps the instanceof test below from running when
		// the AppLovin activity class is absent.
		boolean hasActivity = AppUtils.isClassPresent("com.applovin.adview.AppLovinFullscreenActivity");
		if (!hasActivity) return;
		Activity activity = ReflectionUtils.getCurrentActivity();
		if (activity instanceof AppLovinFullscreenActivity) {
			adapter.load(activity);
			// The search uses the rewarded config's webview settings for this SDK. A null result
			// means nothing is passed to the controller.
			WebView webView = ActivityFinder.findInstanceWithDepth(WebView.class, activity, rewardedAd.getWebViewConfig().getActualMd(adapter.getSdk(), AdFormat.REWARDED));
			if (webView != null) {
				adStateManager.onWebViewChanged(webView);
				if (trackingUrls != null) {
					adStateManager.sendEntriesTo(new WeakReference<>(webView), trackingUrls);
				}
			}
		}
	}

	public final void loadRewardedAd() {
		rewardedAd = (AppLovinRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.REWARDED);
	}

	@Override
	public void attach(Object ad) {
		adapter.load(ad);
		// A non-null payload must be a JSONObject, or the cast throws ClassCastException.
		JSONObject value = adapter.getAdPayload().getPayload() != null ? (JSONObject) adapter.getAdPayload().getPayload() : null;
		trackingUrls = AppUtils.extractUrls(value);
		adConfig.reportNotVerified(adData.getAd(), AdFormat.REWARDED, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, AdSdk.APPLOVIN, adContainer);
	}

	@Override
	public void pause() {
		// Re-reads the config so that a later detach uses the currently registered rewarded
		// config.
		loadRewardedAd();
	}


	@Override
	public void start() {
		// The base teardown does not touch trackingUrls, so the set is emptied here.
		super.start();
		if (trackingUrls != null) {
			trackingUrls.clear();
		}
	}
}
