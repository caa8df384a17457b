/*
 * Reads the status bar height from the system dimen resource and the screen size from the default
 * display, and stores each value in static fields in both pixels and density-independent pixels.
 * Every getter runs calculate while the calculated flag is false and then returns a stored field.
 * The two without-status-bar getters subtract the status bar size from the height in the same
 * unit.
 */
package psm.advertising.androidsdk;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class DisplayProperties {

	private static boolean calculated = false;

	private static int statusBarSizePixels = 0;
	private static float statusBarSizeDp = 0;

	private static int widthPixels = 0;
	private static float widthDp = 0;

	private static int heightPixels = 0;
	private static float heightDp = 0;

	private static void calculate(Context context) {
		// status bar sizes
		int statusBarResourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is not found, so the status bar fields keep
		// their earlier values, which start at 0.
		if (statusBarResourceId > 0) {
			statusBarSizePixels = context.getResources().getDimensionPixelSize(statusBarResourceId);
			// The dp value is the raw dimension divided by density, e.g. 72 px at density 3.0
			// gives 24 dp; getDimensionPixelSize above rounds to a whole pixel count.
			statusBarSizeDp = context.getResources().getDimension(statusBarResourceId) / context.getResources().getDisplayMetrics().density;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		winMgr.getDefaultDisplay().getMetrics(metrics);

		// width
		widthPixels = metrics.widthPixels;
		// Density is a float, so this is float division: 1080 px / 2.75 gives about 392.7 dp.
		widthDp = widthPixels / metrics.density;

		// height
		heightPixels = metrics.heightPixels;
		heightDp = heightPixels / metrics.density;

	}

	// STATUS BAR

	static int getStatusBarSizePixels(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return statusBarSizePixels;
	}

	static float getStatusBarSizeDp(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return statusBarSizeDp;
	}

	// WIDTH

	static int getWidthPixels(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return widthPixels;
	}

	static float getWidthDp(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return widthDp;
	}

	// HEIGHT

	static int getHeightPixels(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return heightPixels;
	}

	static float getHeightDp(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return heightDp;
	}

	static int getHeightWithoutStatusBarPixels(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return heightPixels - statusBarSizePixels;
	}

	static float getHeightWithoutStatusBarDp(Context context) {
		if (!calculated) {
			calculate(context);
		}
		return heightDp - statusBarSizeDp;
	}

}
