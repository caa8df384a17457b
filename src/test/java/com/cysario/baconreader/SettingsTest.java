/*
 * Tests that open Settings from the front page's drawer, change values in its sections and
 * dialogs, and check both the stored default preferences and their effect. openSettings fills the
 * shared fields; the first test uses them to hand Settings' result back to the front page and see
 * it restart with new values, and the second to destroy both screens by hand so the theme switcher
 * can restart them in the dark theme. A landscape tablet test turns the two-pane layout off. After
 * each test the changed preferences are put back, since Preferences outlives the test.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: drawer → Settings; the values persist in the default preferences and take effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by openSettings: the front page's controller and the intent it started Settings with.
	 */
	private ActivityController<? extends Activity> front;
	private Intent settingsIntent;

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		// activities of earlier tests in this JVM are never destroyed; the stack switcher would wait on them
		ActivityStackSession.getStack().clear();
	}

	@After
	public void reset() {
		// Preferences keeps the first test's context and caches some values in statics: put back what was changed
		Preferences.setShowNSFWPosts(false);
		// Back to the values later tests start with.
		Preferences.setFontSize(16);
		// Removed rather than set, so reads fall back to their defaults.
		Preferences.removeKey("DefaultViewSortType");
		Preferences.removeKey("landscape_design");
		Preferences.setTheme(true, false, false, false);
	}

	private ActivityController<SettingsActivity> openSettings() throws Exception {
		front = JobUi.launch();
		JobUi.tapRow((ListView) front.get().findViewById(R.id.drawerView), "Settings");
		// Settings is started for result; the intent is kept so the result can be delivered to the
		// front page.
		settingsIntent = shadowOf(front.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
	}

	private static ListView section(SettingsActivity settings, String title) {
		// A null title stays in the open section; the idle lets it show, and listview is the
		// section's list, listView the menu's.
		if (title != null) JobUi.tapRow((ListView) settings.findViewById(R.id.listView), title);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return settings.findViewById(R.id.listview);
	}

	private static void choose(String item) {
		// Taps the item in the most recent dialog's list, then lets its effect run.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		JobUi.tapRow(dialog.getListView(), item);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void fontNsfwAndSortPersistAndTakeEffect() throws Exception {
		ActivityController<SettingsActivity> controller = openSettings();
		SettingsActivity settings = controller.get();

		ListView appearance = section(settings, "Appearance");
		JobUi.tapRow(appearance, "Font size");
		choose("Large");
		// Large is stored as fontSize 20, checked below.
		assertTrue(JobUi.rows(section(settings, null)).toString(), JobUi.rows(section(settings, null)).contains("Font size / Large"));
		settings.onBackPressed();

		JobUi.tapRow(section(settings, "Filters"), "Show NSFW posts");
		settings.onBackPressed();
		JobUi.tapRow(section(settings, "List View"), "Default sort option");
		choose("New");

		SharedPreferences prefs = Preferences.getPrefs(); // the default preferences of the app's context
		assertEquals(20, prefs.getInt("fontSize", 0));
		assertTrue(prefs.getBoolean("presentNSFW", false));
		assertEquals("new", prefs.getString("DefaultViewSortType", null));

		// the front page gets the "relaunch" result and restarts itself with the new values
		Intent result = shadowOf(settings).getResultIntent();
		// The relaunch extra makes the front page finish and start itself again with the restart
		// intent.
		assertTrue(result.getBooleanExtra("relaunch", false));
		settings.finish();
		shadowOf(front.get()).receiveResult(settingsIntent, Activity.RESULT_OK, result);
		assertTrue(front.get().isFinishing());
		Intent restart = shadowOf(front.get()).getNextStartedActivity();
		Activity again = Robolectric.buildActivity(front.get().getClass(), restart).setup().get();
		// NSFW on and sort New together bring this post to the top.
		JobUi.waitFor("the newest post, an NSFW one", 20, () -> JobUi.shows(again, "Surgery photo"));
		assertTrue(JobUi.texts(again.getWindow().getDecorView()).contains("New"));
	}

	@Test
	public void themeChangeRestartsTheStackInTheNewTheme() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		JobUi.tapRow(section(settings.get(), "Appearance"), RuntimeEnvironment.getApplication().getString(R.string.theme));
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // only the restarts are wanted
		choose(RuntimeEnvironment.getApplication().getString(R.string.dark));
		assertEquals(R.style.AppTheme_Dark, Preferences.getTheme());

		// the switcher finishes the activities first to last, waiting for each to be destroyed
		JobUi.waitFor("the front page to finish", 10, () -> front.get().isFinishing());
		// Finishing does not destroy an activity here, so each is destroyed by hand to let the
		// switcher go on.
		front.pause().stop().destroy();
		JobUi.waitFor("settings to finish", 10, () -> settings.get().isFinishing());
		settings.pause().stop().destroy();
		// then starts them again in order
		Intent[] restarted = new Intent[2];
		// Two restarts, front page first, then Settings; each must be a new instance whose bgColor
		// resolves to the dark background.
		for (int i = 0; i < 2; i++) {
			final int n = i;
			JobUi.waitFor("restart " + n, 10, () -> (restarted[n] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			Activity a = Robolectric.buildActivity(Class.forName(restarted[n].getComponent().getClassName()).asSubclass(Activity.class), restarted[n]).setup().get();
			assertNotSame(i == 0 ? front.get() : settings.get(), a);
			TypedValue bg = new TypedValue();
			assertTrue(a.getTheme().resolveAttribute(R.attr.bgColor, bg, true));
			assertEquals(ContextCompat.getColor(a, R.color.dkBg), bg.data);
		}
		assertEquals(front.get().getClass().getName(), restarted[0].getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), restarted[1].getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletLayoutCanBeTurnedOff() throws Exception {
		SettingsActivity settings = openSettings().get();
		// The menu container exists only in the two-pane layout.
		assertTrue("two panes on a landscape tablet", settings.findViewById(R.id.settings_menu_fragment_container) != null);
		JobUi.tapRow(section(settings, null), "Landscape view");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Tapping the row stores false, and Settings drops to one pane at once.
		assertFalse(Preferences.getLandscapeTabletDesign());
		assertFalse(Preferences.getPrefs().getBoolean("landscape_design", true));
		assertTrue("one pane now", settings.findViewById(R.id.settings_menu_fragment_container) == null);
	}
}
