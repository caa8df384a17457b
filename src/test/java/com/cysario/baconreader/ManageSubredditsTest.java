/*
 * Drives the subreddit-management screens through the UI against the site's API. The first two
 * tests sign in, launch the app and wait until the front page's reload has stored subscriptions in
 * the local database, then open the drawer entry and read the tabbed pages. Pages are found by
 * fragment class among the support fragments, and their lists are read as SubredditAdapter rows.
 * The last test builds an old database file by hand and puts a new DB into DBManager's static
 * helper by reflection to check what the upgrade keeps.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.data.DB;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Subreddit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13/14: drawer "Manage subreddits" → the subreddit pages; a multireddit's feed; defaults for an account without subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class ManageSubredditsTest {

	/**
	 * Runs before every test: resets the task state, then signs out any session an earlier test
	 * left, because signIn with null only signs out; each test then signs in as its own user.
	 */
	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn(null);
	}

	/**
	 * Returns the first support fragment that is an instance of the page class, and fails the test
	 * instead of returning null, so callers can chain getView() at once; the page must already
	 * have its view.
	 */
	private static Fragment page(Activity activity, Class<? extends SubredditPage> page) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) return f;
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}

	private static ListView list(Activity activity, Class<? extends SubredditPage> page) {
		return page(activity, page).getView().findViewById(R.id.listView);
	}

	/** The signed-in account's subscriptions on the site. */
	private static List<String> mineOnSite() {
		// Blocks on await until the app's own API call answers, with null paging arguments and a
		// zero count; an interrupt while waiting becomes an AssertionError, so callers inside
		// lambdas need no throws clause.
		try {
			TaskResult<Listing> result = new TaskResult<>();
			RedditApi.getSubredditsMine(RuntimeEnvironment.getApplication(), null, null, 0, result);
			result.await();
			List<String> names = new ArrayList<>();
			for (Subreddit s : result.value.getChildren(Subreddit.class)) names.add(s.display_name);
			return names;
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Skips indexes where getSubreddit returns null, and names a multi by its multi name and
	 * anything else by its display name, so the same helper serves the multi page's lookup of
	 * "tech".
	 */
	private static List<String> names(ListView list) {
		SubredditAdapter adapter = (SubredditAdapter) list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			DbReddit r = adapter.getSubreddit(i);
			if (r != null) names.add(r.isMulti() ? r.multi.name : r.subreddit.display_name);
		}
		return names;
	}

	/** The front page's feed reload has stored the account's subreddits (the screen the user opens next reads them). */
	private static void waitForFeeds(String... names) throws InterruptedException {
		// Polls through JobUi.waitFor for up to 30 s until every given name is among the stored
		// subreddits; it is an all-of check, so extra stored names do not matter, and with no
		// names it passes at once.
		JobUi.waitFor("the stored subscriptions", () -> {
			List<String> stored = new ArrayList<>();
			for (DbReddit r : DBManager.fetchDbReddits(true, true, false)) stored.add(r.subreddit.display_name);
			for (String n : names) if (!stored.contains(n)) return false;
			return true;
		});
	}

	@Test
	public void subscriptionsPopularMultisAndAMultiFeed() throws Exception {
		SignIn.as("alice", "alice-pass");
		Activity front = JobUi.launch().get();
		waitForFeeds("pics", "androiddev", "programming");
		// Multis come from a separate query, so this waits for them too before the drawer is
		// opened.
		JobUi.waitFor("the multis", () -> !DBManager.fetchMultis().isEmpty());

		JobUi.tapDrawer(front, "Manage subreddits");
		Activity manage = JobUi.next(front);
		assertTrue(manage instanceof SubredditListActivity);

		// Read without waiting, relying on the subscriptions stored above; news must be absent
		// because it is not among alice's subscriptions.
		List<String> mine = names(list(manage, MinePage.class));
		assertTrue(mine.toString(), mine.containsAll(List.of("pics", "androiddev", "programming")));
		assertFalse(mine.toString(), mine.contains("news"));
		// The popular page fills in later, so this waits for at least four rows before checking
		// that news comes first and secretclub is not listed.
		JobUi.waitFor("popular subreddits", () -> names(list(manage, PopularPage.class)).size() >= 4);
		List<String> popular = names(list(manage, PopularPage.class));
		assertEquals("news", popular.get(0)); // most subscribers first
		assertFalse(popular.toString(), popular.contains("secretclub"));

		// exclude r/news on the excluded page
		ListView excluded = list(manage, ExcludePage.class);
		// The add button opens a dialog whose multireddit_name field takes the name, and its
		// positive button submits it.
		page(manage, ExcludePage.class).getView().findViewById(R.id.add).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.multireddit_name)).setText("news");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// excluded was captured before the add, so this polls that same list view until its
		// adapter lists news.
		JobUi.waitFor("r/news excluded", () -> names(excluded).contains("news"));

		ListView multis = list(manage, MultiSubredditsPage.class);
		int tech = names(multis).indexOf("tech");
		assertTrue(names(multis).toString(), tech >= 0);
		// Tapping the multi's row starts the feed activity, which next builds from the intent the
		// manage screen started.
		multis.performItemClick(null, tech, tech);
		Activity feed = JobUi.next(manage);
		// Waits for one post of the multi, then checks that a second is shown and that "Sunset
		// over the bay" is not.
		JobUi.waitFor("the multi's posts", () -> JobUi.shownTitles(feed).contains("Why I still write C"));
		assertTrue(JobUi.shownTitles(feed).toString(), JobUi.shownTitles(feed).contains("New SDK released"));
		assertFalse(JobUi.shownTitles(feed).toString(), JobUi.shownTitles(feed).contains("Sunset over the bay"));
	}

	@Test
	public void accountWithoutSubscriptionsGetsTheDefaults() throws Exception {
		// spammer's launch must store exactly the defaults pics and news, which the next checks
		// expect.
		SignIn.as("spammer", "spammer-pass");
		Activity front = JobUi.launch().get();
		waitForFeeds("pics", "news");

		JobUi.tapDrawer(front, "Manage subreddits");
		Activity manage = JobUi.next(front);
		List<String> mine = names(list(manage, MinePage.class));
		// Exactly two rows: the two defaults and nothing else.
		assertEquals(2, mine.size());
		assertTrue(mine.toString(), mine.containsAll(List.of("pics", "news")));

		// the defaults are subscribed on the site too
		JobUi.waitFor("the defaults subscribed on the site", () -> mineOnSite().containsAll(List.of("pics", "news")));

		// subscribe to r/androiddev from the popular list: the site's subscriptions follow
		ListView popular = list(manage, PopularPage.class);
		// Polls the popular page until androiddev is listed, then takes its row index.
		JobUi.waitFor("popular subreddits", () -> names(popular).contains("androiddev"));
		int row = names(popular).indexOf("androiddev");
		// Builds the row view for that index with no recycled view; the test keeps this checkbox
		// and later reads its enabled state.
		CheckBox subscribe = popular.getAdapter().getView(row, null, popular).findViewById(R.id.subscribed);
		assertFalse(subscribe.isChecked());
		subscribe.performClick();
		// Requires both that the checkbox is enabled again and that the site lists androiddev, so
		// both the screen and the API have caught up.
		JobUi.waitFor("r/androiddev subscribed", () -> subscribe.isEnabled() && mineOnSite().contains("androiddev"));
	}

	/** An update over a version-20 database file keeps the user's excluded subreddits. */
	@Test
	public void oldDatabaseKeepsTheExcludedSubreddits() throws Exception {
		SignIn.as("carol", "carol-pass");
		// the name as this test's app keeps it (Preferences holds the first test's app in this JVM)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("username", "carol").commit();
		// Deletes the current database, so openOrCreateDatabase makes a fresh file holding only
		// the tables created here.
		RuntimeEnvironment.getApplication().deleteDatabase(DB.DATABASE_NAME);
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(DB.DATABASE_NAME, 0, null);
		old.execSQL("CREATE TABLE subreddits (type integer, display_name text)");
		// The single row with type 6 is the one the assertion later expects among the excluded
		// subreddits; the starred table stays empty.
		old.execSQL("INSERT INTO subreddits VALUES (6, 'pics')");
		old.execSQL("CREATE TABLE starred_subreddits (name text, user text)");
		// Marks the file as version 20, the version the upgrade is taken from.
		old.setVersion(20);
		old.close();
		// the app starts on that file: DBManager's class init makes a new DB
		java.lang.reflect.Field helper = DBManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, new DB());
		List<String> excluded = new ArrayList<>();
		for (DbReddit r : DBManager.fetchExcludedDbSubreddits()) excluded.add(r.subreddit.display_name);
		// Exactly pics, as a one-element list.
		assertEquals(List.of("pics"), excluded);
	}
}
