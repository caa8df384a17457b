package com.cysario.baconreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cysario.baconreader.adapters.DrawerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test steps shared by the job tests: start the app, idle until the network answered, use the drawer. */
public final class ReadSteps {
	private ReadSteps() {
	}

	/** Idles the main looper with short sleeps until the condition holds (at most 20 s). */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** The launcher activity as the user starts the app. */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen the activity has just asked to start, built from that intent. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Taps the drawer row showing the text. */
	public static void tapDrawer(Activity activity, String text) {
		ListView drawer = activity.findViewById(R.id.drawerView);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (text.equals(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).text)) {
				drawer.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no drawer row " + text);
	}

	/** The texts the screen shows. */
	public static java.util.List<String> texts(Activity activity) {
		return textsOf(activity.getWindow().getDecorView());
	}

	public static java.util.List<String> textsOf(android.view.View view) {
		java.util.List<String> out = new java.util.ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(android.view.View v, java.util.List<String> out) {
		if (v.getVisibility() != android.view.View.VISIBLE) return;
		if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	/** Whether some text on the screen contains this text (a list row joins title and details). */
	public static boolean shows(Activity activity, String text) {
		for (String t : texts(activity)) if (t.contains(text)) return true;
		return false;
	}

	public static boolean drawerShows(Activity activity, String text) {
		ListView drawer = activity.findViewById(R.id.drawerView);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (text.equals(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).text)) return true;
		}
		return false;
	}

}
