package com.cysario.baconreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Steps the media tests share: start the app, tap a post, follow the app's intents, wait for the network. */
final class MediaUi {
	private MediaUi() {
	}

	static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launch);
	}

	/** Builds the activity an intent names, as the system would on startActivity. */
	static Activity start(Intent intent) throws Exception {
		assertNotNull("no activity was started", intent);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Activity next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Opens a link as another app does: a VIEW intent to the app's link dispatcher. */
	static Activity open(String url) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		view.setClass(RuntimeEnvironment.getApplication(), LinkDispatcher.class);
		Activity dispatcher = Robolectric.buildActivity(LinkDispatcher.class, view).setup().get();
		return next(dispatcher);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	static TextView findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static StringBuilder texts(View v, StringBuilder out) {
		if (v instanceof TextView && v.isShown()) out.append('|').append(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Taps the thumbnail (the picture of a card) of the front-page post titled so. */
	static void tapThumbnail(Activity front, String title) throws InterruptedException {
		View root = front.getWindow().getDecorView();
		try {
			waitFor("the post " + title, () -> findText(root, title) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; the screen shows " + texts(root, new StringBuilder()));
		}
		View row = findText(root, title);
		View clicker = null;
		for (ViewParent p = row.getParent(); clicker == null && p instanceof View; p = p.getParent()) {
			clicker = ((View) p).findViewById(R.id.thumbnailClicker); // list rows
			if (clicker == null) clicker = ((View) p).findViewById(R.id.preview); // cards, the first start's view
		}
		assertNotNull("no thumbnail in the row of " + title, clicker);
		clicker.performClick();
		idle();
	}

	/** The id of the media page the screen's flipper shows. */
	static int page(View parent) {
		ViewFlipper flipper = parent.findViewById(R.id.viewFlipper);
		return flipper.getCurrentView().getId();
	}
}
