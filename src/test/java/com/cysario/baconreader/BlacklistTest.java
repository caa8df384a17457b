/*
 * Robolectric tests of the four blacklists and of excluding a subreddit from r/all. The first test
 * walks the settings screens to each list and adds and deletes terms through editList and add. It
 * then checks that the restarted front page hides the matching posts. The second test calls the
 * exclude action directly and checks that the feed refreshes without those posts. The lists are
 * reset after each test because they are cached in statics.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.cysario.baconreader.adapters.LinkHelper;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.ui.main.MainActivity;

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

import java.util.Arrays;

/** Job 22: the blacklists (Settings → Filters → BlacklistActivity) and excluding a subreddit from r/all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp") // tall enough for the whole front page to be laid out
public class BlacklistTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(RuntimeEnvironment.getApplication());
	}

	@After
	public void reset() {
		// the lists are cached in statics, which outlive the test's preferences
		Preferences.setDomainBlacklist(new String[0]);
		Preferences.setKeywordBlacklist(new String[0]);
		Preferences.setLinkFlairBlacklist(new String[0]);
		Preferences.setAuthorsBlacklist(new String[0]);
	}

	/** Opens one list from the Filters section, adds the terms and removes the last one again. */
	private static void editList(SettingsActivity settings, String row, String keep, String drop) {
		// Tapping the row starts BlacklistActivity for a result. Robolectric only records that
		// intent, so the test builds the activity from it.
		JobUi.tapRow((ListView) settings.findViewById(R.id.listview), row);
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();
		add(blacklist, keep);
		add(blacklist, drop);
		ListView list = blacklist.findViewById(R.id.blacklistview);
		// Each row reads as the term followed by its Delete button text, in the order the terms
		// were added.
		assertEquals(Arrays.asList(keep + " / Delete", drop + " / Delete"), JobUi.rows(list));
		// Row 1 holds the second term added, so deleting it leaves only the kept term.
		list.getAdapter().getView(1, null, list).findViewById(R.id.blacklistDelete).performClick();
		assertEquals(Arrays.asList(keep + " / Delete"), JobUi.rows(list));
		blacklist.finish();
	}

	private static AlertDialog add(BlacklistActivity blacklist, String term) {
		blacklist.findViewById(R.id.addBlacklistBtn).performClick();
		// The add button opens a new dialog each time, so the latest dialog is the one for this
		// term.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_blacklist_filter)).setText(term);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the positive button run before the caller checks the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void blacklistedPostsLeaveTheFrontPage() throws Exception {
		ActivityController<? extends Activity> front = JobUi.launch();
		// The front page loads asynchronously, so the test waits for one known post before
		// checking the others.
		JobUi.waitFor("the front page", 20, () -> JobUi.shows(front.get(), "Sunset over the bay"));
		for (String title : new String[] { "My cat found the warmest spot", "City council votes on the new bridge", "Record rainfall this spring" })
			assertTrue(title, JobUi.shows(front.get(), title));

		JobUi.tapRow((ListView) front.get().findViewById(R.id.drawerView), "Settings");
		Intent settingsIntent = shadowOf(front.get()).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		JobUi.tapRow((ListView) settings.findViewById(R.id.listView), "Filters");
		shadowOf(Looper.getMainLooper()).idle();

		// the harmless mistake: an empty term is refused, the dialog comes back with an error
		JobUi.tapRow((ListView) settings.findViewById(R.id.listview), "Domain blacklist");
		BlacklistActivity domains = Robolectric.buildActivity(BlacklistActivity.class,
				shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
		// A term of only spaces counts as empty. The dialog is shown again with an error, and no
		// row is added.
		AlertDialog first = add(domains, "   ");
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog shown after submitting is a new one, not the dismissed first one.
		assertTrue(again != first && again.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_text_error),
				((EditText) again.findViewById(R.id.input_blacklist_filter)).getError().toString());
		again.dismiss();
		assertEquals(0, ((ListView) domains.findViewById(R.id.blacklistview)).getAdapter().getCount());
		domains.finish();

		// Each call keeps the first term and deletes the second, so every list ends with exactly
		// one entry.
		editList(settings, "Domain blacklist", "i.redd.it", "tmp.org");
		editList(settings, "Keyword blacklist", "bridge", "weather");
		editList(settings, "Link flair blacklist", "oc", "solved");
		editList(settings, "Username blacklist", "bob", "dave");
		// A list holding one term is stored as that term alone under its preference key.
		assertEquals("i.redd.it", Preferences.getPrefs().getString("DomainBlacklist", null));
		assertEquals("bob", Preferences.getPrefs().getString("AuthorsBlacklist", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(JobUi.rows((ListView) settings.findViewById(R.id.listview)).contains("Keyword blacklist / bridge"));

		// the front page restarts on the "relaunch" result and filters the posts
		shadowOf(front.get()).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		// The next started activity is the relaunched front page. Robolectric does not start it,
		// so it is built here.
		Activity after = Robolectric.buildActivity(MainActivity.class, shadowOf(front.get()).getNextStartedActivity()).setup().get();
		JobUi.waitFor("the filtered front page", 20, () -> JobUi.shows(after, "Three photos from the trip"));
		// Each of these titles must be hidden by some kept term.
		for (String gone : new String[] { "My cat found the warmest spot", "City council votes on the new bridge", "Sunset over the bay", "Record rainfall this spring" })
			assertFalse(gone + " " + JobUi.texts(after.getWindow().getDecorView()), JobUi.shows(after, gone));
	}

	@Test
	public void subredditExcludedFromAll() throws Exception {
		SignIn.as("alice", "alice-pass");
		// Opening MainActivity with the "all" id shows the combined feed.
		Intent all = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_REDDITID, "all");
		MainActivity front = Robolectric.buildActivity(MainActivity.class, all).setup().get();
		JobUi.waitFor("r/all", 20, () -> JobUi.shows(front, "City council votes on the new bridge"));

		// what the post's control bar "Exclude from r/all and r/popular" calls
		Link news = new Link();
		// A bare Link with only its subreddit set is passed to the exclude action.
		news.subreddit = "news";
		new LinkHelper(front).onExcludeFromAllandPopular(news);
		// The feed reloads after the exclusion, so the test waits until the post from news
		// disappears.
		JobUi.waitFor("r/all without r/news", 20, () -> !JobUi.shows(front, "City council votes on the new bridge"));
		assertTrue(JobUi.shows(front, "Sunset over the bay"));
		// The exclusion is also kept in SubredditManager's list.
		assertArrayEquals(new String[] { "news" }, SubredditManager.getExcludedSubreddits());
	}
}
