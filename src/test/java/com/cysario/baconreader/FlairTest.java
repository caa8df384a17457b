package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.controls;
import static com.cysario.baconreader.JobUi.idle;
import static com.cysario.baconreader.JobUi.listMode;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.pick;
import static com.cysario.baconreader.JobUi.row;
import static com.cysario.baconreader.JobUi.siteLink;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: flair of one's own post from its control bar ("Flair Post"): the subreddit's choices, pick one, then clear it. */
@RunWith(RobolectricTestRunner.class)
public class FlairTest {
	private static final String TITLE = "My first film roll";

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	/** Opens the flair screen of the row's post; answers it once its list shows. */
	private static Activity flairScreen(Activity main) throws Exception {
		controls(main, TITLE).getChildAt(5).performClick(); // the overflow of her own post
		pick("Flair Post");
		Activity flair = next(main);
		assertEquals(FlairActivity.class, flair.getClass());
		waitFor("the flair choices", () -> flair.findViewById(R.id.listView) != null
				&& ((ListView) flair.findViewById(R.id.listView)).getAdapter() != null
				&& ((ListView) flair.findViewById(R.id.listView)).getAdapter().getCount() > 1);
		return flair;
	}

	/** The flair screen's result handed back to the front page, as Android does when it closes. */
	private static void back(Activity main, Activity flair) {
		shadowOf(main).receiveResult(flair.getIntent(), shadowOf(flair).getResultCode(), shadowOf(flair).getResultIntent());
		idle();
	}

	@Test
	public void pickThenClearFlair() throws Exception {
		String id = JobUi.post("pics", TITLE, "Scanned at home.");
		Activity main = listMode();

		Activity flair = flairScreen(main);
		ListView choices = flair.findViewById(R.id.listView);
		int rows = choices.getAdapter().getCount();
		for (int i = 0; i < rows; i++) {
			View row = choices.getAdapter().getView(i, null, choices);
			TextView title = row.findViewById(R.id.titleView);
			if (title != null && "OC".equals(title.getText().toString())) row.performClick();
		}
		flair.findViewById(R.id.accept).performClick();
		waitFor("flair set", flair::isFinishing);
		assertEquals("OC", siteLink(id).link_flair_text);
		back(main, flair);
		waitFor("the flair on the row", () -> ((TextView) row(main, R.id.rv_links, TITLE).findViewById(R.id.title)).getText().toString().contains("OC"));

		// the last row of the list clears it
		Activity again = flairScreen(main);
		ListView list = again.findViewById(R.id.listView);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor("flair cleared", again::isFinishing);
		assertTrue(siteLink(id).link_flair_text == null || siteLink(id).link_flair_text.isEmpty());
	}
}
