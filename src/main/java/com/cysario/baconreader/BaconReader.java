/*
 * Application class that sets up crash reporting, analytics, billing, background work and
 * notification channels when the process starts, and keeps a static reference to itself. Its
 * static fields hold values other code reads globally, such as the Flurry key and the anchor
 * EventCenter. It also logs two Flurry launch events.
 */
package com.cysario.baconreader;

import android.util.Log;
import android.webkit.CookieSyncManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cysario.baconreader.ads.baconads.AdHelper;
import com.cysario.baconreader.ads.billing.PurchaseHandler;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.media.zalnomex.ZalnoMexHandler;
import com.cysario.baconreader.services.workmanager.CheckMessagesScheduler;
import com.cysario.baconreader.services.workmanager.WorkScheduler;
import com.cysario.baconreader.utils.EventCenter;
import com.cysario.baconreader.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class BaconReader extends BaseApplication {
	private static final String TAG = "BaconReader";
	private static BaconReader instance;

	public static String flurryKey;
	public static boolean diagnostics;
	public static EventCenter notificationCenter;

	public static boolean launchedFromBackground;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getApplication, and the opt-out runnable that reads instance, both see
		// this object.
		instance = this;

		FirebaseApp.initializeApp(this);
		FirebaseAnalytics.getInstance(this);

		Timber.plant(new CrashReportingTree());

		// Ad injection setup runs only when AdHelper reports that ads are shown.
		if (AdHelper.showAds(this)) injectIfNecessary();

		// The key is read before FlurryHelper.init, which receives it.
		flurryKey = Keys.getFlurryKey();
		FlurryHelper.init(this, flurryKey);
		PurchaseHandler.getInstance(this).initBillingClient(this);
		Utils.handleMultiProcessWebViewData(this);
		WorkScheduler.StatusChecker.get().start();

		notificationCenter = EventCenter.createAnchorInstance();
		NotificationsChannels.instance();
		CookieSyncManager.createInstance(this);
		UpgradeHelper.clearAppDataCache(this);
		ZalnoMexHandler.init(this);
		CheckMessagesScheduler.schedule();
		// Both events are logged only after FlurryHelper.init above.
		logDistributorFlurryEvent();
		logOptOutFlurryEvent();
	}

	public static BaconReader getApplication() {
		return instance;
	}
	
	@Override
	public void onTerminate() {
		// Calls the teardown of Tasks and of Flurry before the framework's own onTerminate.
		Tasks.inst().onDestroy();
		FlurryHelper.terminate();
		super.onTerminate();
	}

	private void logDistributorFlurryEvent() {
		Map<String, String> params = new HashMap<>();
		params.put( "App_Distributor", "GoogleMarket");
		FlurryHelper.logEvent("App_Launch", params);
	}

	private void logOptOutFlurryEvent() {
		// Runs on a new thread so that onCreate does not wait for the limit-ad-tracking lookup.
		// The Boolean result is sent in its String.valueOf form.
		Runnable myRunnable = () -> {
			Map<String, String> params = new HashMap<>();
			Boolean isEnabled = Utils.isLimitAdTracking(instance);
			Log.d(TAG, "isLimitAdTracking enabled: " + isEnabled);
			params.put( "enabled", String.valueOf(isEnabled));
			FlurryHelper.logEvent("LimitAdTracking", params);
		};

		// create a thread with passed runnable
		Thread thread = new Thread( myRunnable );

		// start a thread
		thread.start();
	}

}
