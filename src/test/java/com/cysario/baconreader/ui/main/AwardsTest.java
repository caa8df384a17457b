package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.WriteUi.controls;
import static com.cysario.baconreader.WriteUi.listMode;
import static com.cysario.baconreader.WriteUi.next;
import static com.cysario.baconreader.WriteUi.pick;
import static com.cysario.baconreader.WriteUi.siteLink;
import static com.cysario.baconreader.WriteUi.until;
import static com.cysario.baconreader.WriteUi.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.WriteUi;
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
		WriteUi.signIn("bob");
		String id = WriteUi.post("pics", "Old lighthouse", "Found it on a walk.");
		WriteUi.signIn("alice");
		String title = "Old lighthouse";
		Activity main = listMode();

		controls(main, title).getChildAt(5).performClick(); // the overflow
		pick("Give Award");
		AlertDialog give = ShadowAlertDialog.getLatestAlertDialog();
		give.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Give gold"
		try {
			until("the thanks", () -> ShadowToast.getTextOfLatestToast() != null);
		} catch (AssertionError e) {
			throw new AssertionError("last dialog: " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
					+ " / " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(), e);
		}
		assertEquals("You successfully awarded user bob for their submission", ShadowToast.getTextOfLatestToast());
		boolean gold = false;
		for (RedditAward award : siteLink(id).awardList) gold |= "Gold".equals(award.name) && award.count == 1;
		assertTrue(gold);

		// the refreshed front page: the post's award details
		Activity again = listMode();
		org.robolectric.Shadows.shadowOf(again).clickMenuItem(com.cysario.baconreader.R.id.action_refresh);
		until("the award on the row", () -> {
			android.view.View row = com.cysario.baconreader.WriteUi.row(again, com.cysario.baconreader.R.id.rv_links, title);
			return row != null && com.cysario.baconreader.WriteUi.texts(row).toString().contains("award");
		});
		controls(again, title).getChildAt(5).performClick();
		pick("View Award Details");
		Activity awards = next(again);
		assertEquals(AwardsActivity.class, awards.getClass());
		until("the gold award listed", () -> withText(awards.getWindow().getDecorView(), "Gold") != null);
	}
}
