/*
 * Checks two screens reached from the main activity: the signed-in user's profile opened from the
 * drawer, and a subreddit's sidebar. The profile test compares each tab's rows with the same lists
 * read straight from the site with the session token. It then opens one comment from the Comments
 * tab and checks the thread it lands in. The sidebar test checks the description, the rules and
 * the moderator list, then subscribes and unsubscribes, confirming each change against the site's
 * subscriber list. Every session is logged out after each test.
 */
package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.siteTitles;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.CommentsAdapter;
import com.cysario.baconreader.adapters.DetailLinksetAdapter;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.ThreadItem;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10 and 12: the signed-in user's profile from the drawer (header, trophies, tabs, a comment in context); a subreddit's sidebar with subscribe and unsubscribe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp") // a phone's screen, as StartApp uses
public class ProfileSidebarTest {
	/**
	 * The signed-in session's access token, set in signIn() and used by post() and siteTitles()
	 * for direct site calls.
	 */
	private String token;

	@Before
	public void signIn() throws Exception {
		// Resets the shared task state before signing in, so results from earlier tests are not
		// seen.
		TaskResult.freshTasks();
		JobUi.signIn("alice");
		token = SessionManager.getToken().accessToken;
	}

	@After
	public void logout() {
		SessionManager.logoutAll(RuntimeEnvironment.getApplication());
	}

	@Test
	public void profileFromTheDrawer() throws Exception {
		// Saves a post first, so the Saved tab has exactly the one entry asserted below.
		post("api/save", "id=t3_p2cat"); // something saved, for the saved tab
		Activity main = JobUi.launch().get();
		JobUi.tapDrawer(main, "Profile");
		PageActivity profile = (PageActivity) JobUi.next(main);

		// Page 0 is the overview, holding the header and the trophies.
		View overview = profile.pages.get(0).getView();
		waitFor("the header and trophies", () -> JobUi.texts(overview).contains("Ten-Year Club"));
		assertTrue(JobUi.texts(overview).toString(), JobUi.texts(overview).contains("Verified Email")
				&& JobUi.texts(overview).stream().anyMatch(t -> t.replace(",", "").contains("1520")));

		// The same listings read straight from the site serve as the expected contents of the
		// three tabs, in order.
		List<String> comments = siteTitles("https://oauth.reddit.com/user/alice/comments.json", token);
		List<String> submitted = siteTitles("https://oauth.reddit.com/user/alice/submitted.json", token);
		List<String> saved = siteTitles("https://oauth.reddit.com/user/alice/saved.json", token);
		assertEquals("[My cat found the warmest spot]", saved.toString());
		PageFragment commentsTab = tab(profile, "COMMENTS"), savedTab = tab(profile, "SAVED");
		waitFor("the tabs", () -> shown(commentsTab).size() > 0 && shown(tab(profile, "POSTS")).size() > 0 && shown(savedTab).size() > 0);
		// JobUi.checkTabRow checks the screen's tab row; the profile's sort bar sits between the
		// toolbar and that row.
		JobUi.checkTabRow(profile); // with the profile's sort bar between the toolbar and the tab row
		assertEquals(comments, shown(commentsTab));
		assertEquals(submitted, shown(tab(profile, "POSTS")));
		assertEquals(saved, shown(savedTab));

		// a comment of the list opens in its thread, with the comments above it
		ListView list = commentsTab.getView().findViewById(R.id.listView);
		int which = comments.indexOf("Which phone?");
		// The adapter builds the comment's row directly, and tapping its container opens the
		// comment in its thread.
		View commentRow = list.getAdapter().getView(which, null, list);
		commentRow.findViewById(R.id.commContainer).performClick();
		Activity detail = JobUi.next(profile);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) ((ViewPager) detail.findViewById(R.id.pager)).getAdapter();
		waitFor("the post", () -> pages.getSelectedFragment() != null && pages.getSelectedFragment().getView() != null);
		ListView page = pages.getSelectedFragment().getView().findViewById(R.id.listView);
		page.setSelection(page.getCount() - 1); // the user scrolls down to the comments
		// Four bodies are expected: the two comments above the chosen one, the chosen one, and its
		// reply below.
		waitFor("the comment in context", 30, () -> bodies(pages).size() == 4, () -> bodies(pages) + ", list height " + page.getHeight());
		assertEquals("[Beautiful colours!, Thanks, taken with my phone., Which phone?, An old one, nothing special.]", bodies(pages).toString());
	}

	@Test
	public void sidebarSubscribeAndUnsubscribe() throws Exception {
		Activity main = JobUi.launch(MainActivity.EXTRA_REDDITID, "news").get();
		shadowOf(main).clickMenuItem(R.id.action_sidebar);
		Activity sidebar = JobUi.next(main);
		waitFor("the sidebar", () -> JobUi.texts(sidebar).contains("News from everywhere."));
		waitFor("the rules", () -> JobUi.texts(sidebar).contains("No opinion pieces"));

		sidebar.findViewById(R.id.moderators).performClick();
		// A ProgressDialog is also an AlertDialog, so it is ruled out explicitly while the
		// moderator list loads.
		waitFor("the moderators", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog mods = ShadowAlertDialog.getLatestAlertDialog();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < mods.getListView().getAdapter().getCount(); i++)
			names.addAll(JobUi.texts(mods.getListView().getAdapter().getView(i, null, mods.getListView())));
		assertTrue(names.toString(), names.contains("carol") && names.contains("bob"));
		mods.dismiss();

		Button subscribe = sidebar.findViewById(R.id.subscribeOperationView);
		// The wait for the label ensures the first click subscribes rather than unsubscribes.
		waitFor("the subscribe button", () -> "Subscribe".contentEquals(subscribe.getText()));
		subscribe.performClick();
		waitFor("subscribed", () -> "Unsubscribe".contentEquals(subscribe.getText()));
		// The site's subscriber list is checked by the subreddit's title, not by its name "news".
		assertTrue(siteTitles("https://oauth.reddit.com/subreddits/mine/subscriber.json", token).contains("World news"));
		subscribe.performClick();
		waitFor("unsubscribed", () -> "Subscribe".contentEquals(subscribe.getText()));
		assertFalse(siteTitles("https://oauth.reddit.com/subreddits/mine/subscriber.json", token).contains("World news"));
	}

	private static PageFragment tab(PageActivity profile, String title) {
		// indexOf gives -1 for a title that is not shown, and get(-1) then throws.
		return profile.pages.get(profile.titles.indexOf(title));
	}

	/** The titles (posts) and bodies (comments) a profile tab lists. */
	private static List<String> shown(PageFragment page) {
		// Returns an empty list until the tab's view exists, so waits can poll it. Items that are
		// neither a Link nor a Comment are skipped.
		List<String> out = new ArrayList<>();
		if (page.getView() == null) return out;
		ListAdapter adapter = JobUi.adapter(page.getView().findViewById(R.id.listView));
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Link) out.add(((Link) item).title);
			else if (item instanceof Comment) out.add(((Comment) item).body);
		}
		return out;
	}

	private static List<String> bodies(DetailLinksetAdapter pages) {
		// Only CommentItem rows are kept, so more rows are left out, and the list stays empty
		// while the thread is not yet loaded.
		List<String> out = new ArrayList<>();
		CommentsAdapter thread = JobUi.comments(pages);
		for (int i = 0; thread != null && i < thread.getCount(); i++)
			if (thread.getItem(i) instanceof ThreadItem.CommentItem) out.add(((ThreadItem.CommentItem) thread.getItem(i)).comment.body);
		return out;
	}

	private void post(String path, String form) throws Exception {
		// Sends the form as a POST with the bearer token and fails unless the site answers 200.
		HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.reddit.com/" + path).openConnection();
		connection.setRequestProperty("Authorization", "bearer " + token);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		assertEquals(200, connection.getResponseCode());
	}
}
