package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.WriteUi.controls;
import static com.cysario.baconreader.WriteUi.idle;
import static com.cysario.baconreader.WriteUi.listMode;
import static com.cysario.baconreader.WriteUi.next;
import static com.cysario.baconreader.WriteUi.pick;
import static com.cysario.baconreader.WriteUi.publicTitles;
import static com.cysario.baconreader.WriteUi.row;
import static com.cysario.baconreader.WriteUi.siteLink;
import static com.cysario.baconreader.WriteUi.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.WriteUi;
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

import java.util.ArrayList;
import java.util.List;

/** Job 15: carol moderates r/pics from a post's control bars; alice reports a post with one of the subreddit's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp") // tall enough for the whole front page to be laid out
public class ModerationTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	private static Link link(String id) {
		try {
			return siteLink(id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void lockNsfwStickyApproveRemove() throws Exception {
		WriteUi.signIn("bob");
		String id = WriteUi.post("pics", "Bridge at dawn", "Taken at six.");
		WriteUi.signIn("carol");
		Activity main = listMode();
		String title = "Bridge at dawn";

		controls(main, title).getChildAt(5).performClick(); // the overflow
		pick(main.getString(R.string.label_lock_comments));
		until("locked on the site", () -> link(id).locked);

		controls(main, title).getChildAt(5).performClick();
		pick("Approve");
		until("approved on the site", () -> "carol".equals(link(id).approved_by));

		// the post's own screen: the bar's more menu makes it the subreddit's announcement
		row(main, R.id.rv_links, title).findViewById(R.id.post).performClick();
		Activity detail = next(main);
		View bar = detail.findViewById(R.id.card_controls); // the screen's own control bar, below the pages
		until("the post's bar", () -> bar.findViewById(R.id.more_button) != null && bar.findViewById(R.id.more_button).isShown());
		bar.findViewById(R.id.more_button).performClick();
		try {
			pick(main.getString(R.string.make_announcement));
		} catch (AssertionError e) {
			com.cysario.baconreader.adapters.DetailLinkFragment page = ((com.cysario.baconreader.adapters.DetailLinksetAdapter)
					((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.pager)).getAdapter()).getSelectedFragment();
			throw new AssertionError("shown: " + (page == null || page.getLink() == null ? null : page.getLink().title + " in " + page.getLink().subreddit)
					+ ", moderated: " + com.cysario.baconreader.data.SubredditManager.isSubredditModerated("pics"), e);
		}
		until("sticky on the site", () -> Boolean.TRUE.equals(link(id).stickied));
		bar.findViewById(R.id.more_button).performClick();
		pick(main.getString(R.string.remove_announcement));
		until("not sticky on the site", () -> Boolean.FALSE.equals(link(id).stickied));

		// marked NSFW it stays on this list until it is refreshed (NSFW posts are filtered when lists load)
		controls(main, title).getChildAt(5).performClick();
		pick(main.getString(R.string.mark_post_nsfw_on));
		until("NSFW on the site", () -> Boolean.TRUE.equals(link(id).over_18));

		controls(main, title).getChildAt(5).performClick();
		pick("Remove");
		until("the row gone", () -> row(main, R.id.rv_links, title) == null);
		until("removed for visitors", () -> {
			try {
				return !publicTitles("https://www.reddit.com/r/pics/new.json").contains(title);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void reportWithARuleOfTheSubreddit() throws Exception {
		WriteUi.signIn("bob");
		String id = WriteUi.post("pics", "Screenshot of my desktop", "Not a picture.");
		WriteUi.signIn("alice");
		Activity main = listMode();
		String title = "Screenshot of my desktop";

		controls(main, title).getChildAt(5).performClick();
		pick("Report");
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		ListView reasons = report.findViewById(R.id.listView);
		until("the rules of r/pics", () -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1);
		String rule = null;
		for (int i = 0; i < reasons.getAdapter().getCount() && rule == null; i++) {
			View row = reasons.getAdapter().getView(i, null, reasons);
			CheckBox box = row.findViewById(R.id.checkbox);
			if (box != null && box.getText().length() > 0) {
				rule = box.getText().toString();
				box.performClick();
			}
		}
		assertEquals(rule, ((android.widget.EditText) report.findViewById(R.id.customReason)).getText().toString());
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(main.getString(R.string.reported_success), ShadowToast.getTextOfLatestToast());

		// carol, a moderator of r/pics, finds it in her mod queue
		WriteUi.signIn("carol");
		final String reported = rule;
		TaskResult<Listing> queue = new TaskResult<>();
		RedditApi.getModQueue(RuntimeEnvironment.getApplication(), "mod", null, null, 100, queue);
		queue.await();
		assertNull(queue.error);
		List<String> ids = new ArrayList<>();
		for (Link l : queue.value.getChildren(Link.class)) ids.add(l.id);
		assertTrue(ids.toString(), ids.contains(id));
		assertFalse(reported.isEmpty());
	}
}
