package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.cysario.baconreader.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 25: links opened from outside (or from the app's own internal links) go through LinkDispatcher to their screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn(null);
	}

	/** The link as the system delivers it: resolved through the manifest, then LinkDispatcher runs and finishes. */
	private static Intent open(String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
		assertEquals(url, 1, handlers.size());
		assertEquals(LinkDispatcher.class.getName(), handlers.get(0).activityInfo.name);
		Activity dispatcher = Robolectric.buildActivity(LinkDispatcher.class, view).setup().get();
		assertTrue(dispatcher.isFinishing());
		return shadowOf(dispatcher).getNextStartedActivity();
	}

	private static void opens(Intent intent, Class<? extends Activity> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		// a comment permalink: the post's comments around that comment
		Intent comments = open("https://www.reddit.com/r/pics/comments/p1sun/sunset_over_the_bay/c2/?context=3");
		opens(comments, DetailActivity.class);
		assertEquals("p1sun", comments.getStringExtra("link_id"));
		assertEquals("c2", comments.getStringExtra("comment_id"));
		assertEquals(3, comments.getIntExtra("parents", 0));

		// a subreddit: the front page on it, with its posts
		Intent subreddit = open("https://amp.reddit.com/r/news/");
		opens(subreddit, MainActivity.class);
		Activity news = JobUi.start(subreddit);
		JobUi.waitFor("r/news", () -> JobUi.shows(news, "City council votes on the new bridge"));
		assertFalse(JobUi.shows(news, "Sunset over the bay"));

		// a user: the profile
		Intent user = open("https://www.reddit.com/user/carol");
		opens(user, ProfileActivity.class);
		assertEquals("carol", user.getStringExtra("user"));

		// compose a message: the compose screen addressed to the user
		Intent compose = open("https://www.reddit.com/message/compose?to=bob");
		opens(compose, ComposeMessageActivity.class);
		Activity composer = JobUi.start(compose);
		assertEquals("bob", ((EditText) composer.findViewById(R.id.messageTo)).getText().toString());

		// another address, as the app's own internal links carry it: the browser screen
		Intent other = open(LinkDispatcher.internalLink("https://news.example/bridge"));
		opens(other, BrowserActivity.class);
		assertEquals("https://news.example/bridge", other.getDataString());

		// ftp is refused: nothing opens
		Activity ftp = Robolectric.buildActivity(LinkDispatcher.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/pub/readme.txt"))).setup().get();
		assertTrue(ftp.isFinishing());
		assertNull(shadowOf(ftp).getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ftp_not_supported), ShadowToast.getTextOfLatestToast());
	}

	/** /me/m names no multi, so it is no multi link: it opens in the browser screen instead of failing. */
	@Test
	public void multiLinkWithoutANameOpensTheBrowser() throws Exception {
		Intent intent = open("https://www.reddit.com/me/m");
		opens(intent, BrowserActivity.class);
		assertEquals("https://www.reddit.com/me/m", intent.getDataString());
	}
}
