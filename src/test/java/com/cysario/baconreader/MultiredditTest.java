/*
 * Drives a multireddit through its whole life on the Manage subreddits screen and checks each step
 * twice: once in the Multireddits tab's list and once on the site. Before each test the shared
 * task state is reset and a user is signed in. The test opens the tab, creates a multi through a
 * name dialog, adds a subreddit in the editor screen, then renames and deletes the multi through
 * long-press dialogs. Robolectric does not run a started activity on its own. The editor helpers
 * therefore take the started intent off the managing activity, build the editor from it, and
 * deliver its result back by hand. onSite() reads the user's multis through the app's own API
 * call, so it shows what the server holds.
 */
package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.idle;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.reddit.RedditApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Job 14: create a multireddit and add a subreddit to it, rename it, delete it (Manage subreddits, Multireddits tab). */
@RunWith(RobolectricTestRunner.class)
public class MultiredditTest {

	/**
	 * Runs before each test. It resets TaskResult's task state and signs in, because the tab and
	 * the API call in onSite() both need an account.
	 */
	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	/** The user's multis as the site lists them: name and subreddits. */
	private static List<String> onSite() {
		try {
			// The TaskResult is the callback for the API call; await() blocks until it is filled,
			// so the list is read synchronously, and any error fails the test through assertNull.
			TaskResult<List<LabeledMulti>> result = new TaskResult<>();
			RedditApi.getMultiMine(RuntimeEnvironment.getApplication(), result);
			result.await();
			assertNull(result.error);
			List<String> out = new ArrayList<>();
			for (LabeledMulti m : result.value) {
				StringBuilder subs = new StringBuilder();
				// Each multi becomes "name:sub1 sub2". With no subreddits the trimmed string is
				// empty, so a freshly created multi reads "photos:", which is the form checked
				// right after creation.
				for (LabeledMulti.SubredditName s : m.data.subreddits) subs.append(' ').append(s.name);
				out.add(m.data.name + ":" + subs.toString().trim());
			}
			return out;
		} catch (Exception e) {
			// Wraps any checked failure in an AssertionError so callers, including the lambdas
			// given to waitFor, need not declare exceptions.
			throw new AssertionError(e);
		}
	}

	/**
	 * Selects the pager page whose title is "Multireddits", compared ignoring case. It idles so
	 * the page's fragment exists, then returns the first MultiSubredditsPage among the activity's
	 * fragments, or fails.
	 */
	private static MultiSubredditsPage multisTab(Activity manage) {
		ViewPager pager = manage.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			if ("Multireddits".equalsIgnoreCase(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i);
		idle();
		for (Fragment f : ((FragmentActivity) manage).getSupportFragmentManager().getFragments())
			if (f instanceof MultiSubredditsPage) return (MultiSubredditsPage) f;
		throw new AssertionError("no Multireddits tab");
	}

	/**
	 * Returns the list position of the multi row whose name matches exactly, skipping rows that
	 * are not multis. It returns -1 when the multi is absent, which the waits below read as "not
	 * listed".
	 */
	private static int row(MultiSubredditsPage tab, String name) {
		ListView list = tab.getView().findViewById(R.id.listView);
		SubredditAdapter adapter = (SubredditAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			DbReddit dr = adapter.getSubreddit(i);
			if (dr != null && dr.isMulti() && name.equals(dr.multi.name)) return i;
		}
		return -1;
	}

	/** The editor the tab opened for result: built, used, closed, and its result handed back. */
	private static Activity editor(Activity manage) throws Exception {
		// The tab starts the editor for a result. Entries for other screens are skipped until an
		// intent naming MultiSubredditEditorActivity is found; the assertion fails if none is.
		ShadowActivity.IntentForResult asked = shadowOf(manage).getNextStartedActivityForResult();
		while (asked != null && !MultiSubredditEditorActivity.class.getName().equals(asked.intent.getComponent().getClassName()))
			asked = shadowOf(manage).getNextStartedActivityForResult(); // screens started earlier without a result
		assertEquals(MultiSubredditEditorActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Robolectric records a start-for-result in the plain started-activity queue as well.
		// Taking one entry from it keeps later peekNextStartedActivity waits from matching this
		// same start.
		shadowOf(manage).getNextStartedActivity();
		return JobUi.start(asked.intent);
	}

	private static void closeEditor(Activity manage, Activity editor) {
		// Finishes the editor, then hands its result code and result intent to the managing
		// activity as a real return would. This lets the tab react, and the idle runs whatever
		// refresh that reaction posts.
		editor.finish();
		shadowOf(manage).receiveResult(editor.getIntent(),
				shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	@Test
	public void createRenameDelete() throws Exception {
		Activity main = JobUi.launch().get();
		JobUi.tapDrawer(main, "Manage subreddits");
		Activity manage = next(main);
		MultiSubredditsPage tab = multisTab(manage);
		// Waits for a multi the account already has, so the list has loaded before a new one is
		// added.
		waitFor("alice's multi", () -> row(tab, "tech") >= 0);

		// ADD MULTIREDDIT: a name, then the editor opens; add r/pics there
		tab.getView().findViewById(R.id.add).performClick();
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.multireddit_name)).setText("Photos");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the name dialog starts the editor. By then the multi already exists on the
		// site, still empty.
		waitFor("the editor", () -> shadowOf(manage).peekNextStartedActivity() != null);
		assertTrue(onSite().contains("photos:"));
		Activity editor = editor(manage);
		// In the editor this button opens a dialog with the same multireddit_name field, filled
		// here with the subreddit to add.
		editor.findViewById(R.id.addBlacklistBtn).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.multireddit_name)).setText("pics");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Also waits for the add dialog to close, so the editor has finished before closeEditor
		// finishes it.
		waitFor("r/pics in the multi", () -> onSite().contains("photos:pics") && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		closeEditor(manage, editor);
		// The multi was typed as "Photos" but is listed and stored as "photos", as the site check
		// above shows.
		waitFor("the new multi listed", () -> row(tab, "photos") >= 0);

		// long-press: Edit renames it
		ListView list = tab.getView().findViewById(R.id.listView);
		int at = row(tab, "photos");
		// Calls the long-press listener directly with no row view, passing the row position as
		// both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		// The positive button of the long-press menu is Edit. It opens a name dialog prefilled
		// with the current name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("photos", ((EditText) change.findViewById(R.id.multireddit_name)).getText().toString());
		((EditText) change.findViewById(R.id.multireddit_name)).setText("travel");
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the new name starts the editor again, and its intent carries the new name in
		// the "multi_name" extra.
		waitFor("the editor of the renamed multi", () -> shadowOf(manage).peekNextStartedActivity() != null);
		Activity renamed = editor(manage);
		assertEquals("travel", renamed.getIntent().getStringExtra("multi_name"));
		closeEditor(manage, renamed);
		// The rename keeps the multi's subreddit under the new name, and no multi remains under
		// the old one.
		assertTrue(onSite().toString(), onSite().contains("travel:pics"));
		assertFalse(onSite().toString(), onSite().contains("photos:pics"));
		waitFor("the renamed multi listed", () -> row(tab, "travel") >= 0 && row(tab, "photos") < 0);

		// long-press: Delete, then confirm
		at = row(tab, "travel");
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		// The negative button of the long-press menu is Delete; the positive button of the dialog
		// that follows confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("gone from the list", () -> row(tab, "travel") < 0);
		// Checks the whole printed list, so neither a multi name nor a subreddit on the site may
		// contain "travel".
		assertFalse(onSite().toString(), onSite().toString().contains("travel"));
	}
}
