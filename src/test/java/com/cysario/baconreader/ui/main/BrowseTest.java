/*
 * Browses the app as a signed-out user. It launches the main screen and checks that the front page
 * titles are shown below the toolbar. It then opens r/pics from the drawer and switches the sort
 * to Top and Past 24 hours. Each shown list is compared with assertEquals against the titles
 * siteTitles returns for the same listing, so order is checked as well as membership.
 */
package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.JobUi.shownTitles;
import static com.cysario.baconreader.JobUi.siteTitles;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.JobUi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 1: the front page, then a subreddit picked in the drawer, then another sort and time from the sort menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp") // a phone's screen, as StartApp uses
public class BrowseTest {
	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@Test
	public void frontPageSubredditAndSort() throws Exception {
		Activity main = JobUi.launch().get();
		waitFor("the front page", () -> shownTitles(main).size() > 0);
		List<String> front = shownTitles(main);
		assertTrue(front.toString(), front.contains("Sunset over the bay") && front.contains("City council votes on the new bridge"));
		// the first post starts below the bar, not under it
		int[] bar = new int[2], first = new int[2];
		View toolbar = main.findViewById(R.id.toolbar_front_view);
		toolbar.getLocationInWindow(bar);
		((RecyclerView) main.findViewById(R.id.rv_links)).getChildAt(0).getLocationInWindow(first);
		assertTrue("first row at " + first[1] + ", bar ends at " + (bar[1] + toolbar.getHeight()), first[1] >= bar[1] + toolbar.getHeight());

		// drawer: "Subreddit" asks for a name, "Go" opens it
		JobUi.tapDrawer(main, "Subreddit");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.edittext)).setText("pics");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		List<String> hot = siteTitles("https://www.reddit.com/r/pics/hot.json");
		// Waiting for a title known to be in r/pics comes first, because until the load finishes
		// the list may still show the front page.
		waitFor("r/pics", () -> shownTitles(main).contains("Three photos from the trip"));
		assertEquals(hot, shownTitles(main));

		// sort menu: Top, then Past 24 hours
		main.findViewById(R.id.sortLayout).performClick();
		JobUi.pick("Top");
		// Choosing Top leads to a second choice, the time span, so the two picks must come in this
		// order.
		JobUi.pick("Past 24 hours");
		List<String> topDay = siteTitles("https://www.reddit.com/r/pics/top.json?t=day");
		// Both conditions are needed: the list must not be empty mid-reload, and it must no longer
		// hold the hot title, so the wait cannot pass on the old list.
		waitFor("top of the day", () -> shownTitles(main).size() > 0 && !shownTitles(main).contains("Three photos from the trip"));
		assertEquals(topDay, shownTitles(main));
		// If the two listings were equal, the sort check above would prove nothing.
		assertFalse(topDay.equals(hot));
		// The sort label shows only the sort name, not the chosen time span.
		assertEquals("Top", ((TextView) main.findViewById(R.id.sortTitle)).getText().toString());
	}
}
