package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.WriteUi.controls;
import static com.cysario.baconreader.WriteUi.listMode;
import static com.cysario.baconreader.WriteUi.pick;
import static com.cysario.baconreader.WriteUi.row;
import static com.cysario.baconreader.WriteUi.siteLink;
import static com.cysario.baconreader.WriteUi.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.WriteUi;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: vote, save, hide and delete from a front-page row's control bar (long-press the row), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
	private static final String SUNSET = "Sunset over the bay";

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		WriteUi.signIn("alice");
	}

	private static String points(Activity main, String title) {
		return ((TextView) row(main, R.id.rv_links, title).findViewById(R.id.points)).getText().toString();
	}

	@Test
	public void voteUpDownAndUndo() throws Exception {
		int score = siteLink("p1sun").score;
		Activity main = listMode();
		// the bar's first two buttons are Upvote and Downvote
		controls(main, SUNSET).getChildAt(0).performClick();
		until("the upvote on the site", () -> vote("p1sun") == score + 1);
		assertEquals(Boolean.TRUE, link("p1sun").likes);
		until("the new score on the row", () -> points(main, SUNSET).equals(String.valueOf(score + 1)));

		controls(main, SUNSET).getChildAt(1).performClick();
		until("the downvote on the site", () -> vote("p1sun") == score - 1);
		assertEquals(Boolean.FALSE, link("p1sun").likes);

		// downvoting again takes the vote back
		controls(main, SUNSET).getChildAt(1).performClick();
		until("no vote on the site", () -> vote("p1sun") == score);
		assertNull(link("p1sun").likes);
		until("the old score on the row", () -> points(main, SUNSET).equals(String.valueOf(score)));
	}

	@Test
	public void saveAndUnsave() throws Exception {
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(5).performClick(); // the overflow
		pick("Save");
		AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.save_to_profile), where.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		where.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("saved on the site", () -> Boolean.TRUE.equals(link("p1sun").saved));

		controls(main, SUNSET).getChildAt(5).performClick();
		pick("Unsave");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.remove_from_saved), again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("unsaved on the site", () -> Boolean.FALSE.equals(link("p1sun").saved));
	}

	@Test
	public void hideAfterConfirmingThenUnhide() throws Exception {
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(5).performClick();
		pick("Hide post");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm.findViewById(R.id.dont_show_confirm_for_hide));
		assertEquals(main.getString(R.string.confirm_hide_post), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the row gone", () -> row(main, R.id.rv_links, SUNSET) == null);
		until("hidden on the site", () -> Boolean.TRUE.equals(link("p1sun").hidden));

		// the profile's Hidden list offers to unhide it
		WriteUi.expandDrawer(main, "Profile");
		WriteUi.tapDrawer(main, "Hidden");
		Activity profile = WriteUi.next(main);
		until("the hidden post listed", () -> hiddenRow(profile) != null);
		View row = hiddenRow(profile);
		row.findViewById(R.id.post).performLongClick();
		WriteUi.idle();
		((ViewGroup) row.findViewById(R.id.controlbar)).getChildAt(5).performClick();
		pick("Unhide post");
		AlertDialog unhide = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_unhide_post), shadowOf(unhide).getTitle().toString());
		unhide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("unhidden on the site", () -> Boolean.FALSE.equals(link("p1sun").hidden));
	}

	@Test
	public void deleteOwnPost() throws Exception {
		TaskResult<com.cysario.baconreader.reddit.SubmitResponse> made = new TaskResult<>();
		RedditApi.submit(RuntimeEnvironment.getApplication(), null, null, "self", true, "programming", "To be deleted", "Short-lived post",
				null, null, null, false, made);
		made.await();
		assertNull(made.error);
		String id = made.value.json.data.id;
		Activity main = listMode();
		// own post: Upvote, Downvote, Edit post, Delete post, ...
		controls(main, "Short-lived post").getChildAt(3).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the row gone", () -> row(main, R.id.rv_links, "Short-lived post") == null);
		until("deleted on the site", () -> "[deleted]".equals(link(id).author));
	}

	@Test
	public void signedOutReportAsksToSignIn() throws Exception {
		WriteUi.signIn(null);
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(5).performClick(); // signed out: no vote buttons, Report waits in the overflow
		pick("Report");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_not_logged_in), shadowOf(login).getMessage().toString());
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WriteUi.idle();
		assertEquals(com.cysario.baconreader.OAuthActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The Sunset row of the profile's Hidden tab, drawn by its list. */
	private static View hiddenRow(Activity profile) {
		for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
			android.widget.ListView list = f.getView() == null ? null : f.getView().findViewById(R.id.listView);
			if (list == null || list.getAdapter() == null) continue;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof Link && SUNSET.equals(((Link) list.getAdapter().getItem(i)).title)
						&& Boolean.TRUE.equals(((Link) list.getAdapter().getItem(i)).hidden)) {
					View shown = list.getChildAt(i - list.getFirstVisiblePosition());
					return shown != null ? shown : list.getAdapter().getView(i, null, list);
				}
		}
		return null;
	}

	private static Link link(String id) {
		try {
			return siteLink(id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int vote(String id) {
		return link(id).score;
	}
}
