/*
 * Runs moderation flows through the UI as different signed-in accounts, confirming each action by
 * polling the post or comment as the site returns it. The first test takes one post through lock,
 * approve, announcement on and off from the detail screen's bar, NSFW, and remove. The second
 * files a report using one of the subreddit's rules, then reads the moderator's queue through
 * RedditApi. The third distinguishes a comment and toggles its inbox replies. Helpers find a
 * comment's row through the selected detail page's CommentsAdapter and open its control bar with a
 * long press.
 */
package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.JobUi.controls;
import static com.cysario.baconreader.JobUi.idle;
import static com.cysario.baconreader.JobUi.listMode;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.pick;
import static com.cysario.baconreader.JobUi.publicTitles;
import static com.cysario.baconreader.JobUi.row;
import static com.cysario.baconreader.JobUi.siteLink;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.R;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.JobUi;
import com.cysario.baconreader.adapters.CommentsAdapter;
import com.cysario.baconreader.adapters.DetailLinksetAdapter;
import com.cysario.baconreader.data.ThreadItem;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 15: carol moderates r/pics from a post's control bars and distinguishes her own comment there, turning its inbox
 * replies off and on; alice reports a post with one of the subreddit's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp") // tall enough for the whole front page to be laid out
public class ModerationTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	/**
	 * Reads the post from the site, rethrowing any exception as an AssertionError with the
	 * original exception as its cause.
	 */
	private static Link link(String id) {
		try {
			return siteLink(id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void lockNsfwStickyApproveRemove() throws Exception {
		JobUi.signIn("bob");
		String id = JobUi.post("pics", "Bridge at dawn", "Taken at six.");
		// The post is made before switching accounts, so the moderating account acts on another
		// user's post.
		JobUi.signIn("carol");
		Activity main = listMode();
		String title = "Bridge at dawn";

		controls(main, title).getChildAt(5).performClick(); // the overflow
		// The label comes from the app's string resource, so the pick matches the menu text
		// whatever it is.
		pick(main.getString(R.string.label_lock_comments));
		waitFor("locked on the site", () -> link(id).locked);

		controls(main, title).getChildAt(5).performClick();
		pick("Approve");
		// approved_by names the account that approved the post, so it must be the moderating
		// account.
		waitFor("approved on the site", () -> "carol".equals(link(id).approved_by));

		// the post's own screen: the bar's more menu makes it the subreddit's announcement
		row(main, R.id.rv_links, title).findViewById(R.id.post).performClick();
		Activity detail = next(main);
		View bar = detail.findViewById(R.id.card_controls); // the screen's own control bar, below the pages
		// The wait requires both that the button exists and that isShown is true. isShown is true
		// only when the view and all of its ancestors are visible, so the click below lands on a
		// visible button.
		waitFor("the post's bar", () -> bar.findViewById(R.id.more_button) != null && bar.findViewById(R.id.more_button).isShown());
		bar.findViewById(R.id.more_button).performClick();
		try {
			pick(main.getString(R.string.make_announcement));
		} catch (AssertionError e) {
			// If the announcement item is not offered, the rethrown error reports the selected
			// page's link and subreddit and whether SubredditManager counts pics as moderated.
			// This shows what the screen held at that moment.
			com.cysario.baconreader.adapters.DetailLinkFragment page = ((com.cysario.baconreader.adapters.DetailLinksetAdapter)
					((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.pager)).getAdapter()).getSelectedFragment();
			throw new AssertionError("shown: " + (page == null || page.getLink() == null ? null : page.getLink().title + " in " + page.getLink().subreddit)
					+ ", moderated: " + com.cysario.baconreader.data.SubredditManager.isSubredditModerated("pics"), e);
		}
		// Boolean.TRUE.equals treats a null stickied as not sticky, so the wait passes only on an
		// explicit true.
		waitFor("sticky on the site", () -> Boolean.TRUE.equals(link(id).stickied));
		bar.findViewById(R.id.more_button).performClick();
		pick(main.getString(R.string.remove_announcement));
		// Likewise, a null stickied does not count as false here, so the wait needs the field set
		// to false.
		waitFor("not sticky on the site", () -> Boolean.FALSE.equals(link(id).stickied));

		// marked NSFW it stays on this list until it is refreshed (NSFW posts are filtered when lists load)
		controls(main, title).getChildAt(5).performClick();
		pick(main.getString(R.string.mark_post_nsfw_on));
		waitFor("NSFW on the site", () -> Boolean.TRUE.equals(link(id).over_18));

		controls(main, title).getChildAt(5).performClick();
		pick("Remove");
		// The row leaves the app's list first. The next wait then checks that the post also left
		// the public listing.
		waitFor("the row gone", () -> row(main, R.id.rv_links, title) == null);
		waitFor("removed for visitors", () -> {
			try {
				// Exceptions inside the lambda are rethrown as AssertionErrors, so a failed fetch
				// ends the test instead of being read as "not removed".
				return !publicTitles("https://www.reddit.com/r/pics/new.json").contains(title);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void reportWithARuleOfTheSubreddit() throws Exception {
		JobUi.signIn("bob");
		String id = JobUi.post("pics", "Screenshot of my desktop", "Not a picture.");
		JobUi.signIn("alice");
		Activity main = listMode();
		String title = "Screenshot of my desktop";

		controls(main, title).getChildAt(5).performClick();
		pick("Report");
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		ListView reasons = report.findViewById(R.id.listView);
		// The rules load into the dialog's list after it opens, so the wait requires more than one
		// row before anything is read.
		waitFor("the rules of r/pics", () -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1);
		String rule = null;
		// The loop stops at the first row whose checkbox has text, takes that text as the rule,
		// and ticks it.
		for (int i = 0; i < reasons.getAdapter().getCount() && rule == null; i++) {
			View row = reasons.getAdapter().getView(i, null, reasons);
			CheckBox box = row.findViewById(R.id.checkbox);
			if (box != null && box.getText().length() > 0) {
				rule = box.getText().toString();
				box.performClick();
			}
		}
		// Ticking a rule must copy its text into the custom reason field, and this assertion
		// checks that it did.
		assertEquals(rule, ((android.widget.EditText) report.findViewById(R.id.customReason)).getText().toString());
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the report finish and its toast post before the toast is read.
		idle();
		assertEquals(main.getString(R.string.reported_success), ShadowToast.getTextOfLatestToast());

		// carol, a moderator of r/pics, finds it in her mod queue
		JobUi.signIn("carol");
		final String reported = rule;
		TaskResult<Listing> queue = new TaskResult<>();
		// The queue is fetched with a limit of 100 into a TaskResult; await blocks until the call
		// completes, and a null error means it succeeded.
		RedditApi.getModQueue(RuntimeEnvironment.getApplication(), "mod", null, null, 100, queue);
		queue.await();
		assertNull(queue.error);
		List<String> ids = new ArrayList<>();
		for (Link l : queue.value.getChildren(Link.class)) ids.add(l.id);
		// The assertion message holds every id in the queue, so a missing post can be seen against
		// what was actually returned.
		assertTrue(ids.toString(), ids.contains(id));
		assertFalse(reported.isEmpty());
	}

	@Test
	public void distinguishOwnCommentAndToggleItsReplies() throws Exception {
		JobUi.signIn("carol");
		Activity main = listMode();
		String mine = "Lovely, thanks u/bob for sharing."; // her comment c8 on bob's post p1sun in r/pics
		// The comment is on an existing seeded post, so no post is made first, and the wait is
		// only for the row to appear.
		waitFor("the row", () -> row(main, R.id.rv_links, "Sunset over the bay") != null);
		row(main, R.id.rv_links, "Sunset over the bay").findViewById(R.id.post).performClick();
		Activity detail = next(main);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) ((ViewPager) detail.findViewById(R.id.pager)).getAdapter();
		// position stays -1 until the selected page has its view and its CommentsAdapter holds the
		// comment.
		waitFor("her comment", () -> position(pages, mine) >= 0);

		controlsOf(pages, mine).getChildAt(4).performClick(); // the overflow (a comment bar shows four buttons)
		pick(main.getString(R.string.label_mod_distinguish));
		// Distinguishing asks for confirmation, and the positive button accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("distinguished on the site", () -> "moderator".equals(siteComment("p1sun", "c8").optString("distinguished")));
		// Distinguishing this way must leave the comment unstickied.
		assertFalse(siteComment("p1sun", "c8").getBoolean("stickied"));
		// rowOf builds the row afresh from the adapter, so it shows the comment's updated data
		// with the moderator mark.
		TextView subText = rowOf(pages, mine).findViewById(R.id.commentSubText);
		assertTrue(subText.getText().toString(), subText.getText().toString().contains("carol [M]"));

		controlsOf(pages, mine).getChildAt(4).performClick();
		pick("Disable inbox replies");
		// optBoolean defaults to true, so a missing field reads as replies still on, and the wait
		// passes only on an explicit false.
		waitFor("replies off on the site", () -> !siteComment("p1sun", "c8").optBoolean("send_replies", true));
		assertEquals("Inbox replies disabled", ShadowToast.getTextOfLatestToast());
		controlsOf(pages, mine).getChildAt(4).performClick();
		pick("Enable inbox replies");
		// Here the default is false, so the wait needs send_replies explicitly true again.
		waitFor("replies on again on the site", () -> siteComment("p1sun", "c8").optBoolean("send_replies", false));
		// Toggling replies must leave the distinguished state as it was.
		assertEquals("moderator", siteComment("p1sun", "c8").optString("distinguished"));
	}

	/** A comment of a thread as a signed-out visitor reads it from the site (its raw fields). */
	private static JSONObject siteComment(String linkId, String commentId) {
		try {
			// The thread JSON is an array. Index 0 holds the post and index 1 the comment listing,
			// and only that listing's top-level children are searched, not nested replies.
			HttpURLConnection connection = (HttpURLConnection) new URL("https://www.reddit.com/comments/" + linkId + ".json").openConnection();
			String body;
			// The \A delimiter makes next return the whole stream at once. An empty body gives "",
			// which the JSONArray constructor then rejects.
			try (java.util.Scanner s = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				body = s.hasNext() ? s.next() : "";
			}
			JSONArray children = new JSONArray(body).getJSONObject(1).getJSONObject("data").getJSONArray("children");
			for (int i = 0; i < children.length(); i++) {
				JSONObject c = children.getJSONObject(i).getJSONObject("data");
				if (commentId.equals(c.optString("id"))) return c;
			}
			// AssertionError is an Error, not an Exception, so the catch below lets it through
			// unwrapped.
			throw new AssertionError("no comment " + commentId);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static CommentsAdapter comments(DetailLinksetAdapter pages) {
		// Returns null until a page is selected and its view exists, so callers can poll while the
		// thread loads.
		if (pages.getSelectedFragment() == null || pages.getSelectedFragment().getView() == null) return null;
		ListAdapter adapter = ((ListView) pages.getSelectedFragment().getView().findViewById(R.id.listView)).getAdapter();
		// A ListView with headers wraps its adapter in HeaderViewListAdapter, so the wrapped one
		// is unwrapped before the type check.
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof CommentsAdapter ? (CommentsAdapter) adapter : null;
	}

	/**
	 * Scans the adapter in order and returns the index of the first CommentItem whose body
	 * matches, or -1 when there is no adapter or no match. Two comments with the same body would
	 * give the first one.
	 */
	private static int position(DetailLinksetAdapter pages, String body) {
		CommentsAdapter thread = comments(pages);
		for (int i = 0; thread != null && i < thread.getCount(); i++)
			if (thread.getItem(i) instanceof ThreadItem.CommentItem && body.equals(((ThreadItem.CommentItem) thread.getItem(i)).comment.body)) return i;
		return -1;
	}

	/** The comment's row as the list draws it. */
	private static View rowOf(DetailLinksetAdapter pages, String body) {
		// With a null convertView, getView builds a new row each time. The comment must already be
		// present, so callers wait for position >= 0 first.
		return comments(pages).getView(position(pages, body), null, pages.getSelectedFragment().getView().findViewById(R.id.listView));
	}

	/** The comment's row long-pressed to show its control bar; answers the bar's buttons. */
	private static ViewGroup controlsOf(DetailLinksetAdapter pages, String body) {
		View row = rowOf(pages, body);
		// Long-pressing the comment's container brings up its control bar, and idle lets that
		// pending work run before the bar is read from the same row.
		row.findViewById(R.id.commContainer).performLongClick();
		idle();
		return row.findViewById(R.id.controlbar);
	}
}
