package psm.advertising.androidsdk;

import android.util.Log;

/**
 * Log output of the PSM ad views. Silent until enabled (AdsManager.setLoggingEnabled switches it
 * together with the other ad SDKs' logging).
 */
public final class PsmLog {

	private static volatile boolean enabled = false;

	private PsmLog() {
	}

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static void d(String tag, String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (enabled) {
			Log.e(tag, message);
		}
	}

	public static void e(String tag, String message, Throwable tr) {
		if (enabled) {
			Log.e(tag, message, tr);
		}
	}
}
