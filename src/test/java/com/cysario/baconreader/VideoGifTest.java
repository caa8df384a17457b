package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cysario.baconreader.gif.GifImageView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 17 (video and GIF): a v.redd.it post plays in ExoPlayer, a GIF link animates in the GIF view, a redgifs
 * link resolves to its video. Under Robolectric nothing is decoded: the source the code hands the player is checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", shadows = ShadowWebIconDatabase.class)
public class VideoGifTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	private static String playing(Activity screen) {
		Player player = ((PlayerView) screen.findViewById(R.id.videoView)).getPlayer();
		MediaItem item = player == null ? null : player.getCurrentMediaItem();
		return item == null ? null : item.playbackProperties.uri.toString();
	}

	@Test
	public void redditVideoPlaysInTheBrowserScreen() throws Exception {
		Preferences.setQuickView(true);
		Activity front = JobUi.launch().get();
		JobUi.tapThumbnail(front, "Timelapse of the harbour");

		Activity browser = JobUi.next(front);
		JobUi.waitFor("the video player", () -> playing(browser) != null);
		assertEquals(R.id.videoView, JobUi.page(browser.findViewById(android.R.id.content)));
		assertTrue(playing(browser), playing(browser).startsWith("https://v.redd.it/harbour9/"));
	}

	@Test
	public void gifAndRedgifsLinksResolve() throws Exception {
		Activity gifScreen = JobUi.open("https://thumbs2.redgifs.com/HappyDance-size_restricted.gif");
		View content = gifScreen.findViewById(android.R.id.content);
		GifImageView gif = gifScreen.findViewById(R.id.gifView);
		JobUi.waitFor("the GIF page", () -> JobUi.page(content) == R.id.gifView);
		assertEquals(GifImageView.STATE_PLAYING, gif.getState());

		Activity redgifs = JobUi.open("https://www.redgifs.com/watch/happydance");
		JobUi.waitFor("the redgifs video", () -> playing(redgifs) != null);
		assertEquals("https://thumbs2.redgifs.com/happydance.mp4", playing(redgifs));
	}

	/** An ftp link is not supported: the dispatcher says so and opens nothing. */
	@Test
	public void ftpLinkIsRefused() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/dance.gif"));
		Activity dispatcher = Robolectric.buildActivity(LinkDispatcher.class, view).setup().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ftp_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(dispatcher).getNextStartedActivity());
		assertTrue(dispatcher.isFinishing());
	}
}
