/*
 * Checks that a drawing made inside the app is uploaded and ends up as a link, once in a reply and
 * once as an image post. Before each test a user is signed in and storage write permission is
 * granted. JobUi.draw produces the drawing, and in the post test it returns the drawn image's Uri.
 * The reply test sends the comment, then polls the post's public JSON until the user's comment
 * holds an imgur link, and fetches that link. The post test compares the bytes at the post's link
 * with the drawn file, and the viewer picture's width with the decoded drawing's width. Native
 * graphics mode makes Robolectric decode bitmaps with their real sizes.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.DetailLinksetAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs 4 and 5, image part (upload): a drawing made with DrawChat is attached to a reply, or submitted as an image post, uploaded
 * to imgur and linked in the comment, or as the post's link, which opens the picture in the app's viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp", shadows = ShadowWebIconDatabase.class)
public class PostUploadTest {

	/**
	 * Resets the shared task state and signs in with a password before each test.
	 */
	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		SignIn.as("alice", "alice-pass");
		// Grants WRITE_EXTERNAL_STORAGE up front, so the drawing flows do not stop at a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void drawingAttachedToReplyIsUploadedAndLinked() throws Exception {
		Preferences.setFrontCardModeStatus(true); // the user chose the list view, whose rows have the Comment button
		Preferences.setFrontCardMode(false);
		Activity front = JobUi.launch().get();
		JobUi.controls(front, "Sunset over the bay").getChildAt(2).performClick(); // Upvote, Downvote, then Comment for a signed-in user who did not write the post
		// Tapping Comment on the row starts the compose screen; next() returns it.
		PostCommentActivity compose = (PostCommentActivity) JobUi.next(front);

		EditText text = compose.findViewById(R.id.replyText);
		text.setText("Drew it for you:");
		// The cursor is put at the end so the attachment's placeholder is inserted after the typed
		// text, giving "Drew it for you: #IMG_01".
		text.setSelection(text.length());
		shadowOf(compose).clickMenuItem(R.id.action_attach_media);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(2); // draw
		JobUi.draw(compose);
		assertEquals("Drew it for you: #IMG_01", text.getText().toString());

		// On send the "#IMG_01" placeholder is replaced by the uploaded picture's link, which is
		// what pictureInComment looks for.
		shadowOf(compose).clickMenuItem(R.id.action_send);
		// A one-element array lets the waitFor lambda store the link it found for use after the
		// wait.
		String[] link = new String[1];
		JobUi.waitFor("the comment with the picture", () -> (link[0] = pictureInComment("p1sun", "alice")) != null);

		HttpURLConnection picture = (HttpURLConnection) new URL(link[0]).openConnection();
		// The link must serve the picture itself, as a JPEG.
		assertEquals(200, picture.getResponseCode());
		assertEquals("image/jpeg", picture.getContentType());
	}

	@Test
	public void imagePostLinksTheUploadedPicture() throws Exception {
		Activity submit = SubmitTest.submitScreen();
		JobUi.withText(submit.findViewById(R.id.tabs), "IMAGE").performClick();
		JobUi.idle();
		SubmitTest.field(submit, R.id.cpost_subreddit).setText("pics");
		SubmitTest.field(submit, R.id.cpost_title).setText("Harbour sketch");
		SubmitTest.addImage(submit, 2); // draw
		// The drawn file's bytes are read before sending, so the uploaded copy can be compared
		// with them byte for byte.
		byte[] drawn = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(JobUi.draw(submit)).readAllBytes();

		shadowOf(submit).clickMenuItem(R.id.action_send);
		JobUi.waitFor("the new post opened", () -> shadowOf(submit).peekNextStartedActivity() != null);
		Activity detail = JobUi.next(submit);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) ((ViewPager) detail.findViewById(R.id.pager)).getAdapter();
		JobUi.waitFor("the post", () -> pages.getSelectedFragment() != null && pages.getSelectedFragment().getView() != null);
		// The post's url is read before tapping the header, which opens that link in the app's
		// image viewer.
		String link = pages.getSelectedFragment().getLink().url;
		pages.getSelectedFragment().getView().findViewById(R.id.headerContent).performClick(); // the post's link
		Activity viewer = JobUi.next(detail);
		ImageView photo = viewer.findViewById(R.id.photoView);
		JobUi.waitFor("the picture in the viewer", () -> photo.getDrawable() != null);

		HttpURLConnection picture = (HttpURLConnection) new URL(link).openConnection();
		// Byte-equal content means the upload kept the drawing unchanged.
		assertArrayEquals(drawn, picture.getInputStream().readAllBytes());
		Bitmap drawing = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
		// The viewer's drawable must be as wide as the decoded drawing, so the viewer shows the
		// picture at its full width.
		assertEquals(drawing.getWidth(), photo.getDrawable().getIntrinsicWidth());
	}

	/** Reads the post's comments back through the site; the imgur link in the user's comment, if any. */
	private static String pictureInComment(String post, String author) {
		// Element 1 of the comments JSON is the comment listing; element 0 holds the post. Only
		// top-level comments are scanned.
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://www.reddit.com/comments/" + post + "/.json").openConnection();
			JsonArray listing = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
			for (JsonElement child : listing.get(1).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("children")) {
				JsonObject d = child.getAsJsonObject().getAsJsonObject("data");
				if (!author.equals(d.get("author").getAsString())) continue;
				Matcher m = Pattern.compile("Drew it for you: (https://i\\.imgur\\.com/\\w+\\.jpg)").matcher(d.get("body").getAsString());
				if (m.find()) return m.group(1);
			}
		} catch (Exception e) {
			// Any failure, such as the thread not being readable yet, gives null, so the waitFor
			// caller keeps polling.
			return null;
		}
		return null;
	}
}
