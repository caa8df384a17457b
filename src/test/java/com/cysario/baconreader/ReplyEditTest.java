/*
 * Robolectric tests of replies as alice: a reply to a post written with the formatting bar, a
 * reply to a comment that is then edited and deleted, and an edit of her own self post. Each send
 * is checked twice: the posting screen must finish, and alice's comment listing on the site must
 * then hold the text. The thread is read through the detail pager's comments adapter. The detail
 * screen's lifecycle is driven by hand, stopped while a reply or edit screen covers it and
 * restarted afterwards, so the thread shows the new comment.
 */
package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.controls;
import static com.cysario.baconreader.JobUi.idle;
import static com.cysario.baconreader.JobUi.listMode;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.row;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.CommentsAdapter;
import com.cysario.baconreader.adapters.DetailLinkFragment;
import com.cysario.baconreader.adapters.DetailLinksetAdapter;
import com.cysario.baconreader.data.ThreadItem;
import com.cysario.baconreader.reddit.Comment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: reply to a post (with the formatting bar) and to a comment, then edit and delete that reply; alice signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp") // tall enough for a thread's first comments to be laid out (they load as they show)
public class ReplyEditTest {
	/**
	 * Title of bob's post in r/pics; the site checks look its comments up under the link id p1sun.
	 */
	private static final String SUNSET = "Sunset over the bay";

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	/** Whether alice's comments, as the site lists them, include one with this body (replies at any depth; deleted ones drop out). */
	private static boolean onSite(String linkId, String body) {
		// Any failure becomes an AssertionError, so the method declares no checked exception and a
		// failed request fails the test.
		try {
			TaskResult<com.cysario.baconreader.reddit.Listing> result = new TaskResult<>();
			// Only alice's first 100 comments are searched.
			com.cysario.baconreader.reddit.RedditApi.getUserListing(org.robolectric.RuntimeEnvironment.getApplication(), "alice", "comments",
					null, null, 100, null, result);
			result.await();
			for (Comment c : result.value.getChildren(Comment.class))
				if (body.equals(c.body) && ("t3_" + linkId).equals(c.link_id)) return true;
			return false;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void replyToPostWithBoldText() throws Exception {
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(2).performClick(); // Upvote, Downvote, Comment
		Activity reply = next(main);
		assertEquals(PostCommentActivity.class, reply.getClass());
		assertEquals("Reply to bob in r/pics", ((TextView) reply.findViewById(R.id.ReplyCommentSubText)).getText().toString());

		// The bar opens first; bold before and after the appended text gives the markers around
		// it, as the next check shows.
		shadowOf(reply).clickMenuItem(R.id.action_format);
		EditText box = reply.findViewById(R.id.replyText);
		reply.findViewById(R.id.action_bold).performClick();
		box.append("Golden hour");
		reply.findViewById(R.id.action_bold).performClick();
		assertEquals("**Golden hour**", box.getText().toString());

		shadowOf(reply).clickMenuItem(R.id.action_send);
		// The screen finishes once the reply is sent, and only then is the site asked.
		waitFor("the reply sent", reply::isFinishing);
		assertTrue(onSite("p1sun", "**Golden hour**"));
	}

	@Test
	public void replyToPostAndCommentThenEditAndDeleteIt() throws Exception {
		Activity main = listMode();
		// Rows load asynchronously, so the row is awaited before it is clicked.
		waitFor("the row", () -> row(main, R.id.rv_links, SUNSET) != null);
		row(main, R.id.rv_links, SUNSET).findViewById(R.id.post).performClick();
		// Built through a controller rather than JobUi.next so the test can later pause, stop,
		// restart and resume it.
		org.robolectric.android.controller.ActivityController<DetailActivity> detailScreen =
				org.robolectric.Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Activity detail = detailScreen.get();
		DetailLinksetAdapter pages = (DetailLinksetAdapter) ((ViewPager) detail.findViewById(R.id.pager)).getAdapter();
		// On a timeout the error is rethrown with the selected page's link title, the row count,
		// the first row and the page's texts, keeping the timeout as its cause.
		try {
			waitFor("the comments", () -> position(pages, "Where is this?") >= 0);
		} catch (AssertionError e) {
			DetailLinkFragment page = pages.getSelectedFragment();
			CommentsAdapter thread = JobUi.comments(pages);
			throw new AssertionError("page " + (page == null ? null : page.getLink() == null ? "no link" : page.getLink().title)
					+ ", rows " + (thread == null ? -1 : thread.getCount()) + ", first " + (thread == null || thread.getCount() == 0 ? null
					: thread.getItem(0) + " " + JobUi.texts(page.getView())), e);
		}

		// the post's control bar under the thread
		detail.findViewById(R.id.card_controls).findViewWithTag(R.id.action_reply).performClick();
		reply(detailScreen, "Reply to bob in r/pics", "What a sky.");
		assertTrue("the reply to the post is not in the thread", position(pages, "What a sky.") >= 0);

		// carol's comment: Upvote, Downvote, Comment
		controlsOf(pages, "Where is this?").getChildAt(2).performClick();
		reply(detailScreen, "Reply to carol in r/pics", "On the north pier?");
		assertTrue("the reply to the comment is not in the thread", position(pages, "On the north pier?") >= 0);

		// her own comment: Upvote, Downvote, Edit post, Delete post
		controlsOf(pages, "On the north pier?").getChildAt(2).performClick();
		Activity edit = next(detail);
		detailScreen.pause().stop(); // the edit screen covers the thread
		assertEquals(PostEditActivity.class, edit.getClass());
		EditText text = edit.findViewById(R.id.replyText);
		assertEquals("On the north pier?", text.getText().toString());
		text.setText("On the south pier.");
		shadowOf(edit).clickMenuItem(R.id.action_send);
		waitFor("the edit sent", edit::isFinishing);
		detailScreen.restart().resume(); // back on the thread (restart runs onRestart and onStart)
		// The site is checked first; the thread then gets time to show the edited text.
		assertTrue(onSite("p1sun", "On the south pier."));
		waitFor("the edit in the thread", () -> position(pages, "On the south pier.") >= 0);

		// Child 3 is Delete post in that bar; the positive button confirms it.
		controlsOf(pages, "On the south pier.").getChildAt(3).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the reply gone from the thread", () -> position(pages, "On the south pier.") < 0);
		// The site is polled until the deleted comment drops out of alice's listing.
		waitFor("deleted on the site", () -> !onSite("p1sun", "On the south pier."));
	}

	@Test
	public void editOwnSelfText() throws Exception {
		// Creates the self post on the site and returns its id, read back by siteLink at the end.
		String id = JobUi.post("programming", "Gradle cache tip", "Use --offfline.");
		Activity main = listMode();
		controls(main, "Gradle cache tip").getChildAt(2).performClick(); // her own self post: Upvote, Downvote, Edit post
		Activity edit = next(main);
		assertEquals(PostEditActivity.class, edit.getClass());
		EditText text = edit.findViewById(R.id.replyText);
		assertEquals("Use --offfline.", text.getText().toString());
		text.setText("Use --offline.");
		shadowOf(edit).clickMenuItem(R.id.action_send);
		waitFor("the edit sent", edit::isFinishing);
		// The new self text must reach the site, not only the edit screen.
		assertEquals("Use --offline.", JobUi.siteLink(id).selftext);
	}

	/** Writes and sends the reply on the screen the post screen started, then is back on the thread. */
	private static void reply(org.robolectric.android.controller.ActivityController<DetailActivity> detailScreen, String subText,
			String text) throws Exception {
		// The reply screen is the one the detail screen started last.
		Activity reply = next(detailScreen.get());
		detailScreen.pause().stop(); // the reply screen covers the thread
		// The sub text names whom the reply answers: bob for the post, carol for her comment.
		assertEquals(subText, ((TextView) reply.findViewById(R.id.ReplyCommentSubText)).getText().toString());
		((EditText) reply.findViewById(R.id.replyText)).setText(text);
		shadowOf(reply).clickMenuItem(R.id.action_send);
		waitFor("the reply sent", reply::isFinishing);
		assertTrue(onSite("p1sun", text));
		detailScreen.restart().resume();
		// Lets work queued by the resume run before callers search the thread for the reply.
		idle();
	}

	/**
	 * Index of the first comment row with this body, or -1 when there is no comments adapter yet
	 * or no row matches; rows that are not comments are skipped.
	 */
	private static int position(DetailLinksetAdapter pages, String body) {
		CommentsAdapter thread = JobUi.comments(pages);
		if (thread == null) return -1;
		for (int i = 0; i < thread.getCount(); i++)
			if (thread.getItem(i) instanceof ThreadItem.CommentItem && body.equals(((ThreadItem.CommentItem) thread.getItem(i)).comment.body)) return i;
		return -1;
	}

	/** The comment's row as the list draws it, long-pressed to show its control bar. */
	private static ViewGroup controlsOf(DetailLinksetAdapter pages, String body) {
		ListView list = pages.getSelectedFragment().getView().findViewById(R.id.listView);
		// A fresh row is built from the adapter with no view to reuse, so it exists even when the
		// list has not laid it out.
		View row = JobUi.comments(pages).getView(position(pages, body), null, list);
		row.findViewById(R.id.commContainer).performLongClick();
		idle();
		return row.findViewById(R.id.controlbar);
	}
}
