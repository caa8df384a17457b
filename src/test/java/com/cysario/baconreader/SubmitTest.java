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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 5: submit a text post with flair, a link post marked NSFW and an image post (gallery and drawing) from the drawer's "Submit post"; an empty title is refused. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	static Activity submitScreen() throws Exception {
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

	static EditText field(Activity submit, int id) {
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
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagePostFromGalleryAndDrawing() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity submit = submitScreen();
		withText(submit.findViewById(R.id.tabs), "IMAGE").performClick();
		idle();
		field(submit, R.id.cpost_subreddit).setText("pics");
		field(submit, R.id.cpost_title).setText("Harbour, photo and sketch");

		File photo = new File(submit.getCacheDir(), "harbour.jpg");
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		addImage(submit, 1); // gallery
		Intent gallery = shadowOf(submit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(submit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		idle(); // the row is laid out and sized to its picture

		addImage(submit, 2); // draw
		JobUi.draw(submit);

		com.cysario.baconreader.reddit.Link made = siteLink(send(submit));
		assertEquals("Harbour, photo and sketch", made.title);
		assertTrue(made.url, made.url.startsWith("https://imgur.com/a/")); // both pictures, as an album
	}

	/** Picks "Add image", then the source: 1 the gallery, 2 the drawing screen. */
	static void addImage(Activity submit, int source) {
		withText(page(submit), "Add image").performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
		idle();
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
