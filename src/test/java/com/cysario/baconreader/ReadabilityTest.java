package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Job 17 (readability): with readability mode on, the browser screen loads a linked article through the text-view
 * service, which answers the page's title and paragraphs only. A web view loads nothing under Robolectric, so the
 * address the screen loads is checked and the service is asked for it as the web view would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", shadows = ShadowWebIconDatabase.class)
public class ReadabilityTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@Test
	public void articleOpensAsItsText() throws Exception {
		Preferences.setUseReadability(true);
		Activity front = JobUi.launch().get();
		JobUi.tapThumbnail(front, "City council votes on the new bridge");
		Activity browser = JobUi.next(front);

		ViewGroup container = browser.findViewById(R.id.browserContainer);
		JobUi.waitFor("the web view", () -> container.getChildCount() > 0);
		WebView web = (WebView) container.getChildAt(0);
		String loaded = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://readability.example/text?u=https%3A%2F%2Fnews.example%2Fbridge", loaded);

		HttpURLConnection c = (HttpURLConnection) new URL(loaded).openConnection();
		assertEquals(200, c.getResponseCode());
		String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<title>bridge</title>"));
		assertTrue(text, text.contains("<p>This is the bridge page of news.example.</p>"));
		assertFalse("the page's navigation is left out: " + text, text.contains("<nav>"));
	}
}
