/*
 * Exercises two gallery views, an imgur album and a reddit gallery post, on a tall screen so that
 * the gallery layout fits. The album is first built over HTTPS through imgur's upload and album
 * endpoints, and is then opened as a link. The reddit gallery is reached by tapping a front-page
 * thumbnail. Both tests finish in pageThrough, which checks the thumbnail count and how the back
 * and forward buttons show and hide while paging.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Job 17 (galleries): an imgur album and a reddit gallery show their thumbnails and page from image to image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", shadows = ShadowWebIconDatabase.class)
public class GalleryTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	/** What another imgur user did before: upload pictures and make an album of them; returns the album id. */
	static String albumMadeElsewhere(String title, int pictures) throws Exception {
		// The form body starts with the URL-encoded title, and each uploaded image id is appended
		// as an ids[] parameter, so two pictures give title=...&ids[]=a&ids[]=b.
		StringBuilder ids = new StringBuilder("title=" + URLEncoder.encode(title, "UTF-8"));
		for (int i = 0; i < pictures; i++) {
			// The width grows with the index (8x8, 9x8, 10x8 for three pictures), so each image
			// encodes to different bytes.
			BufferedImage image = new BufferedImage(8 + i, 8, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// The PNG bytes are Base64-encoded and then URL-encoded, because Base64 output can
			// hold '+', '/' and '=', which carry meaning in a form body.
			String id = imgur("image", "image=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8"))
					.get("id").getAsString();
			ids.append("&ids[]=").append(id);
		}
		return imgur("album", ids.toString()).get("id").getAsString();
	}

	private static JsonObject imgur(String what, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.imgur.com/3/" + what).openConnection();
		c.setRequestProperty("Authorization", "Client-ID someone-else");
		// Enabling output makes HttpURLConnection send the form as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The status is checked before the body is read; for an error status, getInputStream would
		// throw instead of returning the response.
		assertEquals(200, c.getResponseCode());
		// Returns the response's "data" object, whose "id" the callers read.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("data");
	}

	/** Shows the thumbnails, then pages forward to the last picture and back once. */
	private static void pageThrough(View gallery, int pictures) throws Exception {
		RecyclerView thumbnails = gallery.findViewById(R.id.recyclerView);
		// The thumbnails fill in asynchronously, so paging waits until the adapter holds exactly
		// one item per picture.
		JobUi.waitFor("the gallery's thumbnails", () -> thumbnails.getAdapter().getItemCount() == pictures);
		View back = gallery.findViewById(R.id.backButton), forward = gallery.findViewById(R.id.forwardButton);
		// On the first picture there is nothing to go back to.
		assertEquals(View.GONE, back.getVisibility());
		// Runs pictures - 1 taps: with three pictures, two taps reach the third. Idling after each
		// tap lets the main looper apply the page change before the buttons are checked.
		for (int i = 1; i < pictures; i++) {
			assertEquals(View.VISIBLE, forward.getVisibility());
			forward.performClick();
			JobUi.idle();
		}
		assertEquals(View.GONE, forward.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		// One step back from the last picture must bring the forward button back.
		back.performClick();
		JobUi.idle();
		assertEquals(View.VISIBLE, forward.getVisibility());
	}

	@Test
	public void imgurAlbumPagesThroughItsPictures() throws Exception {
		String album = albumMadeElsewhere("Harbour walk", 3);
		Activity browser = JobUi.open("https://imgur.com/a/" + album);
		assertTrue(browser instanceof BrowserActivity);
		// The album is ready only once galleryContainer is the page shown in the browser's
		// content.
		JobUi.waitFor("the album page", () -> JobUi.page(browser.findViewById(android.R.id.content)) == R.id.galleryContainer);
		pageThrough(browser.findViewById(R.id.galleryContainer), 3);
	}

	@Test
	public void redditGalleryPagesThroughItsPictures() throws Exception {
		Activity front = JobUi.launch().get();
		JobUi.tapThumbnail(front, "Three photos from the trip");
		Activity screen = JobUi.next(front);
		LinearLayout gallery = screen.findViewById(R.id.redditGalleryContainer);
		// The gallery counts as shown only when it is visible and has laid out at least one child.
		JobUi.waitFor("the gallery page", () -> gallery.isShown() && gallery.getChildCount() > 0);
		pageThrough(gallery, 3);
	}
}
