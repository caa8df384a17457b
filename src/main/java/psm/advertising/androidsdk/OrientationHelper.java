/*
 * Finds the hosting Activity by unwrapping the Context and records its requested orientation when
 * constructed. setOrientation then either forces portrait or landscape, or picks a sensor or
 * locked mode, and restoreOrientation puts the recorded value back. When no Activity is found in
 * the wrapper chain, both methods do nothing.
 */
package psm.advertising.androidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.os.Build;

class OrientationHelper {

	private static final String TAG = "OrientationHelper";

	public static final String NONE = "none";
	public static final String LANDSCAPE = "landscape";
	public static final String PORTRAIT = "portrait";

	/**
	 * Stays -1 unless the constructor finds an Activity; restoreOrientation only applies it when
	 * an Activity exists, so -1 is never applied.
	 */
	private int originalOrientation = -1;

	private final Activity activity;

	OrientationHelper(Context context) {
		activity = getActivity(context);
		if (null != activity) {
			originalOrientation = activity.getRequestedOrientation();
			PsmLog.d(TAG, "init. original orientation: " + originalOrientation);
		}
	}

	private Activity getActivity(Context context) {
		// Walks down getBaseContext until an Activity appears; a Context that is not a
		// ContextWrapper ends the search with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	@SuppressLint("InlinedApi")
	void setOrientation(boolean allowOrientationChange, String forceOrientation) {
		if (null != activity) {
			int forceActivityOrientation;
			if (PORTRAIT.equals(forceOrientation)) {
				forceActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (LANDSCAPE.equals(forceOrientation)) {
				forceActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				// Any other value, including null and NONE, lands here, so allowOrientationChange
				// decides the final mode below.
				forceActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
			// The forced value is set first. Only when no orientation is forced is it replaced by
			// sensor, locked or nosensor.
			activity.setRequestedOrientation(forceActivityOrientation);

			if (forceActivityOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				// the forced portrait or landscape orientation stays in effect
			} else if (allowOrientationChange) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				// SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices get NOSENSOR
				// instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}
			}
			PsmLog.d(TAG, "set orientation: " + activity.getRequestedOrientation());
		}
	}

	void restoreOrientation() {
		if (null != activity) {
			activity.setRequestedOrientation(originalOrientation);
			PsmLog.d(TAG, "restoring original orientation: " + originalOrientation);
		}
	}

}
