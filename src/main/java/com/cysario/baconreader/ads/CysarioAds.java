/*
 * Initializes the ad library once per process with the product key and turns its diagnostics on or
 * off.
 */
package com.cysario.baconreader.ads;

import android.content.Context;
import android.util.Log;

import com.cysario.adlib.AdView;
import com.cysario.baconreader.Keys;

public class CysarioAds {
	public static final String TAG = "1LAdView";
	public static final boolean DEBUG = false;
	private static boolean isStarted = false;

	/**
	 * synchronized so concurrent first calls set product info only once; later calls return at
	 * once.
	 */
	public static synchronized void init(Context c) {
		if (!isStarted) {
			String productKey = Keys.getPSMAdKey();
			AdView.setProductInfo(c, productKey);
			Log.e(TAG, "CysarioAds.init, flavor=googleDemo, distributor=google");
			isStarted = true;
		}
	}

	public static void enableDiagnostics() {
		AdView.enableDiagnostics();
	}

	public static void disableDiagnostics() {
		AdView.disableDiagnostics();
	}
}
