/*
 * Exercises a front-page post's control bar: votes, save and unsave, hide with a confirmation and
 * unhide from the profile's Hidden list, deleting one's own post, and a signed-out report. Each
 * action is confirmed by reading the post back with siteLink. Where the row should change, the
 * test also waits on the row. The @Before method resets tasks and then signs in, so each test
 * starts signed in; the last test signs out itself.
 */
package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.JobUi.controls;
import static com.cysario.baconreader.JobUi.listMode;
import static com.cysario.baconreader.JobUi.pick;
import static com.cysario.baconreader.JobUi.row;
import static com.cysario.baconreader.JobUi.siteLink;
import static com.cysario.baconreader.JobUi.waitFor;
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
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.JobUi;
import com.cysario.baconreader.reddit.Link;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: vote, save, hide and delete from a front-page row's control bar (long-press the row), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
	/**
	 * The title of the seeded post p1sun, which most tests act on.
	 */
	private static final String SUNSET = "Sunset over the bay";

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	private static String points(Activity main, String title) {
		// The row must be on the list; a missing row makes findViewById fail on null.
		return ((TextView) row(main, R.id.rv_links, title).findViewById(R.id.points)).getText().toString();
	}

	@Test
	public void voteUpDownAndUndo() throws Exception {
		// The score before voting is the baseline. From 42, the upvote expects 43, switching to a
		// downvote expects 41, and the second downvote returns it to 42.
		int score = siteLink("p1sun").score;
		Activity main = listMode();
		// the bar's first two buttons are Upvote and Downvote
		controls(main, SUNSET).getChildAt(0).performClick();
		waitFor("the upvote on the site", () -> vote("p1sun") == score + 1);
		// likes is TRUE for an upvote, FALSE for a downvote and null for no vote.
		assertEquals(Boolean.TRUE, siteLink("p1sun").likes);
		// The row's points are polled separately from the site's score, since the row is updated
		// by its own path.
		waitFor("the new score on the row", () -> points(main, SUNSET).equals(String.valueOf(score + 1)));

		controls(main, SUNSET).getChildAt(1).performClick();
		waitFor("the downvote on the site", () -> vote("p1sun") == score - 1);
		assertEquals(Boolean.FALSE, siteLink("p1sun").likes);

		// downvoting again takes the vote back
		controls(main, SUNSET).getChildAt(1).performClick();
		waitFor("no vote on the site", () -> vote("p1sun") == score);
		assertNull(siteLink("p1sun").likes);
		waitFor("the old score on the row", () -> points(main, SUNSET).equals(String.valueOf(score)));
	}

	@Test
	public void saveAndUnsave() throws Exception {
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(5).performClick(); // the overflow
		pick("Save");
		AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
		// The button label shows that this dialog is the one offering to save to the profile.
		assertEquals(main.getString(R.string.save_to_profile), where.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		where.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("saved on the site", () -> Boolean.TRUE.equals(siteLink("p1sun").saved));

		controls(main, SUNSET).getChildAt(5).performClick();
		pick("Unsave");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.remove_from_saved), again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("unsaved on the site", () -> Boolean.FALSE.equals(siteLink("p1sun").saved));
	}

	@Test
	public void hideAfterConfirmingThenUnhide() throws Exception {
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(5).performClick();
		pick("Hide post");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The "don't show again" view being present shows that the confirmation offered its
		// opt-out option.
		assertNotNull(confirm.findViewById(R.id.dont_show_confirm_for_hide));
		assertEquals(main.getString(R.string.confirm_hide_post), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the row gone", () -> row(main, R.id.rv_links, SUNSET) == null);
		// The row disappearing and the site's hidden flag are checked apart, because each changes
		// on its own.
		waitFor("hidden on the site", () -> Boolean.TRUE.equals(siteLink("p1sun").hidden));

		// the profile's Hidden list offers to unhide it
		JobUi.expandDrawer(main, "Profile");
		JobUi.tapDrawer(main, "Hidden");
		Activity profile = JobUi.next(main);
		waitFor("the hidden post listed", () -> hiddenRow(profile) != null);
		// This overload of controls takes the row view itself, since the hidden list lives in
		// another activity.
		controls(hiddenRow(profile)).getChildAt(5).performClick();
		pick("Unhide post");
		AlertDialog unhide = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_unhide_post), shadowOf(unhide).getTitle().toString());
		unhide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("unhidden on the site", () -> Boolean.FALSE.equals(siteLink("p1sun").hidden));
	}

	@Test
	public void deleteOwnPost() throws Exception {
		// The post is made as the signed-in account, so the bar shows the owner's buttons.
		String id = JobUi.post("programming", "Short-lived post", "To be deleted");
		Activity main = listMode();
		// own post: Upvote, Downvote, Edit post, Delete post, ...
		controls(main, "Short-lived post").getChildAt(3).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the row gone", () -> row(main, R.id.rv_links, "Short-lived post") == null);
		// A deleted post stays on the site with its author set to "[deleted]", so that field
		// confirms the deletion.
		waitFor("deleted on the site", () -> "[deleted]".equals(siteLink(id).author));
	}

	@Test
	public void signedOutReportAsksToSignIn() throws Exception {
		// Passing null signs the user out.
		JobUi.signIn(null);
		Activity main = listMode();
		controls(main, SUNSET).getChildAt(5).performClick(); // signed out: no vote buttons, Report waits in the overflow
		pick("Report");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_not_logged_in), shadowOf(login).getMessage().toString());
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the dialog's click start the next activity before the started intent is read.
		JobUi.idle();
		assertEquals(com.cysario.baconreader.OAuthActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The Sunset row of the profile's Hidden tab, drawn by its list. */
	private static View hiddenRow(Activity profile) {
		// Searches every fragment's listView for a Link titled SUNSET with hidden TRUE, so rows
		// still loading or not yet hidden are skipped.
		for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
			android.widget.ListView list = f.getView() == null ? null : f.getView().findViewById(R.id.listView);
			if (list == null || list.getAdapter() == null) continue;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof Link && SUNSET.equals(((Link) list.getAdapter().getItem(i)).title)
						&& Boolean.TRUE.equals(((Link) list.getAdapter().getItem(i)).hidden)) {
					// The on-screen child sits at the adapter index minus the first visible
					// position, so clicks reach the laid-out view. If that child is off screen, a
					// fresh view comes from the adapter.
					View shown = list.getChildAt(i - list.getFirstVisiblePosition());
					return shown != null ? shown : list.getAdapter().getView(i, null, list);
				}
		}
		return null;
	}

	private static int vote(String id) {
		// The current score as the site reports it, polled by the vote waits.
		return siteLink(id).score;
	}
}
