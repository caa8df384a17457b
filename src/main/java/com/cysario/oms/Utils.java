package com.cysario.oms;

import android.util.Log;

/**
 * Shared helpers of the OMS message package. Only the logging used by OmsMessageDialog is here;
 * the rest belonged to OmsRequestTask, which is not built (see the README).
 */
class Utils {

	private static final String TAG = "OMS";

	/** Debug output of the OMS classes; off unless switched on. */
	static boolean enableLogging = false;

	static void writeLog(String message) {
		if (enableLogging) {
			Log.d(TAG, message);
		}
	}
}
