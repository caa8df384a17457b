package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.idle;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.siteLink;
import static com.cysario.baconreader.JobUi.waitFor;
import static com.cysario.baconreader.JobUi.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: submit a text post with flair and a link post marked NSFW from the drawer's "Submit post"; an empty title is refused. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	private static Activity submitScreen() throws Exception {
		Activity main = JobUi.launch().get();
		JobUi.tapDrawer(main, "Submit post");
		Activity submit = next(main);
		assertEquals(SubmitActivity.class, submit.getClass());
		idle();
		return submit;
	}

	/** The page in view (the pager keeps all three pages). */
	private static View page(Activity submit) {
		androidx.viewpager.widget.ViewPager pager = submit.findViewById(R.id.pager);
		return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private static EditText field(Activity submit, int id) {
		return page(submit).findViewById(id);
	}

	/** Sends the form; the new post opens in its own screen. Answers the post's id. */
	private static String send(Activity submit) throws Exception {
		shadowOf(submit).clickMenuItem(R.id.action_send);
		waitFor("the post opened", () -> shadowOf(submit).peekNextStartedActivity() != null);
		Intent opened = shadowOf(submit).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(submit.isFinishing());
		return opened.getStringExtra("link_id");
	}

	@Test
	public void textPostWithFlair() throws Exception {
		Activity submit = submitScreen();
		field(submit, R.id.cpost_subreddit).setText("androiddev");
		field(submit, R.id.cpost_title).setText("Robolectric and WorkManager");
		withText(page(submit), "Text (optional)").setText("It works with *initialize*.");

		// androiddev wants flair: pick it on the flair screen
		withText(page(submit), "Select flair").performClick();
		Activity flair = next(submit);
		waitFor("the flair list", () -> flair.findViewById(R.id.listView) != null
				&& ((ListView) flair.findViewById(R.id.listView)).getAdapter() != null
				&& ((ListView) flair.findViewById(R.id.listView)).getAdapter().getCount() > 1);
		ListView choices = flair.findViewById(R.id.listView);
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			View row = choices.getAdapter().getView(i, null, choices);
			TextView title = row.findViewById(R.id.titleView);
			if (title != null && "Question".equals(title.getText().toString())) row.performClick();
		}
		flair.findViewById(R.id.accept).performClick();
		assertTrue(flair.isFinishing());
		shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivityForResult().intent,
				shadowOf(flair).getResultCode(), shadowOf(flair).getResultIntent());
		idle();
		assertTrue(withText(page(submit), "Flair: Question") != null);

		String id = send(submit);
		com.cysario.baconreader.reddit.Link made = siteLink(id);
		assertEquals("Robolectric and WorkManager", made.title);
		assertEquals("It works with *initialize*.", made.selftext);
		assertEquals("Question", made.link_flair_text);
	}

	@Test
	public void linkPostMarkedNsfw() throws Exception {
		Activity submit = submitScreen();
		withText(submit.findViewById(R.id.tabs), "LINK").performClick();
		idle();
		field(submit, R.id.cpost_subreddit).setText("pics");
		field(submit, R.id.cpost_title).setText("Harbour at night");
		withText(page(submit), "URL").setText("https://i.imgur.com/night7.jpg");
		((android.widget.CheckBox) page(submit).findViewById(R.id.cpost_nsfw)).setChecked(true);

		String id = send(submit);
		com.cysario.baconreader.reddit.Link made = siteLink(id);
		assertEquals("Harbour at night", made.title);
		assertEquals("https://i.imgur.com/night7.jpg", made.url);
		assertTrue(made.over_18);
	}

	@Test
	public void crosspostFromTheShareMenu() throws Exception {
		Activity main = JobUi.listMode();
		JobUi.controls(main, "Sunset over the bay").getChildAt(5).performClick(); // the overflow
		JobUi.pick("Share");
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Crosspost"
		Activity crosspost = next(main);
		assertEquals(CrosspostActivity.class, crosspost.getClass());
		assertEquals("Sunset over the bay", ((EditText) crosspost.findViewById(R.id.cpost_title)).getText().toString());
		((EditText) crosspost.findViewById(R.id.cpost_title)).setText("Sunset, seen from r/pics");
		((EditText) crosspost.findViewById(R.id.cpost_subreddit)).setText("programming");

		String id = send(crosspost);
		com.cysario.baconreader.reddit.Link made = siteLink(id);
		assertEquals("programming", made.subreddit);
		assertEquals("Sunset, seen from r/pics", made.title);
		assertEquals("p1sun", made.getCrosspost().id);
	}

	@Test
	public void emptyTitleIsRefused() throws Exception {
		Activity submit = submitScreen();
		field(submit, R.id.cpost_subreddit).setText("pics");
		shadowOf(submit).clickMenuItem(R.id.action_send);
		idle();
		assertEquals("Please add a title", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(submit).getNextStartedActivity());
	}
}
