/*
 * Drives the award flow through the UI. One account posts to r/pics, then a second account gives
 * gold from the row's overflow menu. The test checks both the thanks toast and the award list that
 * siteLink returns for the post. It then refreshes the front page, waits for the row to mention an
 * award, and opens the award details screen from the same overflow menu. Every step polls with
 * waitFor, so background tasks finish before anything is asserted.
 */
package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.JobUi.controls;
import static com.cysario.baconreader.JobUi.listMode;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.pick;
import static com.cysario.baconreader.JobUi.siteLink;
import static com.cysario.baconreader.JobUi.waitFor;
import static com.cysario.baconreader.JobUi.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.JobUi;
import com.cysario.baconreader.reddit.RedditAward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: alice gives gold to bob's post from its control bar, then views the post's awards. */
@RunWith(RobolectricTestRunner.class)
public class AwardsTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@Test
	public void giveGoldThenViewAwards() throws Exception {
		// The post is made before the accounts are switched, so the account giving the award is
		// not the post's author.
		JobUi.signIn("bob");
		String id = JobUi.post("pics", "Old lighthouse", "Found it on a walk.");
		JobUi.signIn("alice");
		String title = "Old lighthouse";
		Activity main = listMode();

		controls(main, title).getChildAt(5).performClick(); // the overflow
		pick("Give Award");
		// In this dialog gold sits on the negative button, so BUTTON_NEGATIVE confirms the award
		// rather than cancelling.
		AlertDialog give = ShadowAlertDialog.getLatestAlertDialog();
		give.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Give gold"
		try {
			// If no toast appears in time, the failure is rethrown with the newest dialog's title
			// and message, which shows where the flow stopped instead of giving thanks.
			waitFor("the thanks", () -> ShadowToast.getTextOfLatestToast() != null);
		} catch (AssertionError e) {
			throw new AssertionError("last dialog: " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
					+ " / " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(), e);
		}
		assertEquals("You successfully awarded user bob for their submission", ShadowToast.getTextOfLatestToast());
		boolean gold = false;
		// The |= keeps gold true once any award matches. A match needs both the name Gold and a
		// count of exactly 1, so a count of 2 would fail.
		for (RedditAward award : siteLink(id).awardList) gold |= "Gold".equals(award.name) && award.count == 1;
		assertTrue(gold);

		// the refreshed front page: the post's award details
		Activity again = listMode();
		// Refreshing reloads the list, so the row can show the award that the earlier list did not
		// have.
		org.robolectric.Shadows.shadowOf(again).clickMenuItem(com.cysario.baconreader.R.id.action_refresh);
		waitFor("the award on the row", () -> {
			android.view.View row = JobUi.row(again, com.cysario.baconreader.R.id.rv_links, title);
			return row != null && JobUi.texts(row).toString().contains("award");
		});
		controls(again, title).getChildAt(5).performClick();
		pick("View Award Details");
		// next returns the activity started from the list, which must be the awards screen.
		Activity awards = next(again);
		assertEquals(AwardsActivity.class, awards.getClass());
		waitFor("the gold award listed", () -> withText(awards.getWindow().getDecorView(), "Gold") != null);
	}
}
