/*
 * Taps a front-page post's thumbnail and waits until an image is loaded. With quick view on, the
 * image is in the PhotoSlide fragment tagged p1sun over the front page. With it off, it is in the
 * photo view of the BrowserActivity that was started. Both tests check that the flipper shows the
 * photo page.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 17 (images): a post's image opens in the quick view over the front page, or in the browser screen's media view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", shadows = ShadowWebIconDatabase.class)
public class MediaViewerTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@Test
	public void quickViewShowsThePostsImage() throws Exception {
		// Quick view is a stored preference, set before launch so the front page starts with it.
		Preferences.setQuickView(true);
		Activity front = JobUi.launch().get();
		JobUi.tapThumbnail(front, "Sunset over the bay");

		// Looked up in the platform fragment manager, not the support one.
		PhotoSlide slide = (PhotoSlide) front.getFragmentManager().findFragmentByTag("p1sun");
		assertNotNull("the quick view is not shown", slide);
		View media = slide.getView();
		ImageView photo = media.findViewById(R.id.photoView);
		JobUi.waitFor("the picture from i.imgur.com", () -> photo.getDrawable() != null);
		// The flipper's current child must be the photo view, not another media page.
		assertEquals(R.id.photoView, JobUi.page(media));
	}

	@Test
	public void browserScreenShowsThePostsImage() throws Exception {
		Preferences.setQuickView(false);
		Activity front = JobUi.launch().get();
		JobUi.tapThumbnail(front, "My cat found the warmest spot");

		Activity browser = JobUi.next(front);
		assertTrue(browser instanceof BrowserActivity);
		ImageView photo = browser.findViewById(R.id.photoView);
		JobUi.waitFor("the picture from i.redd.it", () -> photo.getDrawable() != null);
		assertEquals(R.id.photoView, JobUi.page(browser.findViewById(android.R.id.content)));
	}
}
