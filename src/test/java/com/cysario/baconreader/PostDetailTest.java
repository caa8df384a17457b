/*
 * Opens a post's detail screen from r/pics and checks comment loading, expansion of a "more" row
 * and swiping to the next post. It also checks the error shown for a post link that no longer
 * resolves. The first test seeds a long thread by posting comments straight to the site's comment
 * endpoint with the signed-in token. It then walks the UI: switch to list view, tap the post's
 * row, scroll the detail page so the comments load, and expand the more row. The second test feeds
 * a web link to LinkDispatcher and waits for the error text. Every session is logged out after
 * each test.
 */
package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.shownTitles;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.CommentsAdapter;
import com.cysario.baconreader.adapters.DetailLinkFragment;
import com.cysario.baconreader.adapters.DetailLinksetAdapter;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.ThreadItem;
import com.cysario.baconreader.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job 2: a post opened from the front page's list, its comments, a "more" row expanded, the next post by swiping; and a post that is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp") // a phone's screen, as StartApp uses
public class PostDetailTest {
	/**
	 * Resets the shared task state before each test, so results from earlier tests are not seen.
	 */
	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@After
	public void logout() {
		SessionManager.logoutAll(RuntimeEnvironment.getApplication());
	}

	@Test
	public void postCommentsMoreAndNextPost() throws Exception {
		// a long thread on carol's cat post: her comment with 205 replies (more than one page of 200), then another
		JobUi.signIn("carol");
		// The session's access token is used by comment() to write to the site directly, bypassing
		// the UI.
		String token = SessionManager.getToken().accessToken;
		// The returned fullname of this top-level comment becomes the parent of the replies. The
		// 205 replies exceed one page of 200, so the loaded thread must end in a more row.
		String first = comment(token, "t3_p2cat", "Lovely cat!");
		for (int i = 1; i <= 205; i++) comment(token, first, "Reply " + i);
		comment(token, "t3_p2cat", "Which camera?");

		Activity main = JobUi.launch(MainActivity.EXTRA_REDDITID, "pics").get();
		waitFor("r/pics", () -> shownTitles(main).contains("My cat found the warmest spot"));
		// The list view's rows carry the R.id.post view that is tapped below.
		shadowOf(main).clickMenuItem(R.id.action_switchto_listview);
		JobUi.idle();
		List<String> shown = shownTitles(main);
		// The index in the shown titles is used as the RecyclerView adapter position, so the two
		// are taken to be in the same order.
		int row = shown.indexOf("My cat found the warmest spot");
		RecyclerView list = main.findViewById(R.id.rv_links);
		list.scrollToPosition(row);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
		// test waits after scrolling before tapping.
		waitFor("the row", () -> list.findViewHolderForAdapterPosition(row) != null);
		list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.post).performClick();

		Activity detail = JobUi.next(main);
		ViewPager pager = detail.findViewById(R.id.pager);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) pager.getAdapter();
		waitFor("the post", () -> pages.getSelectedFragment() != null && listView(pages.getSelectedFragment()) != null);
		ListView page = listView(pages.getSelectedFragment());
		// The comments below the post are waited for only after the page is scrolled to its last
		// row.
		page.setSelection(page.getCount() - 1); // the user scrolls down to the comments
		// The second supplier builds the failure message from the page's height and row count.
		waitFor("the post's comments", 30, () -> JobUi.comments(pages) != null && JobUi.comments(pages).getCount() > 200,
				() -> "list height " + page.getHeight() + ", rows " + page.getCount());
		assertEquals("My cat found the warmest spot", pages.getSelectedFragment().getLink().title);
		CommentsAdapter thread = JobUi.comments(pages);
		int more = -1;
		// Keeps the index of the last MoreItem in the thread, or -1 when there is none.
		for (int i = 0; i < thread.getCount(); i++) if (thread.getItem(i) instanceof ThreadItem.MoreItem) more = i;
		// Worked out: the comment sits at 0 and replies 1 to 199 fill 1 to 199, so the more row is
		// at 200 and stands for replies 200 to 205, that is 6.
		assertEquals(200, more); // the comment and 199 of its replies, then the row for the other 6
		View moreRow = thread.getView(more, null, listView(pages.getSelectedFragment()));
		assertTrue(JobUi.texts(moreRow).toString(), JobUi.texts(moreRow).contains("load more comments (6 replies)"));
		moreRow.findViewById(R.id.commContainer).performClick();
		// After expansion, position 200 holds a comment and the count reaches at least 200 + 6 =
		// 206. Reply 205 then lands at position 205.
		waitFor("the 6 replies", () -> !(thread.getItem(200) instanceof ThreadItem.MoreItem) && thread.getCount() >= 206);
		assertEquals("Reply 205", ((ThreadItem.CommentItem) thread.getItem(205)).comment.body);

		// swipe on to the next post of r/pics
		String next = shown.get(row + 1);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		waitFor("the next post", () -> pages.getSelectedFragment() != null && pages.getSelectedFragment().getLink() != null
				&& next.equals(pages.getSelectedFragment().getLink().title));
	}

	@Test
	public void postThatNoLongerExists() throws Exception {
		// A comments link whose post id the site no longer serves; LinkDispatcher resolves it to
		// the detail screen.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/pics/comments/gone42/an_old_post/"));
		Activity dispatcher = Robolectric.buildActivity(LinkDispatcher.class, view).setup().get();
		Activity detail = JobUi.next(dispatcher);
		waitFor("the error", () -> JobUi.texts(detail).stream().anyMatch(t -> t.contains("no longer operational")));
	}

	/**
	 * Returns null until the fragment's view is created, which lets the waits poll it.
	 */
	private static ListView listView(DetailLinkFragment fragment) {
		return fragment.getView() == null ? null : fragment.getView().findViewById(R.id.listView);
	}

	/** Writes a comment as the signed-in user through the site's API; answers its fullname. */
	private static String comment(String token, String parent, String text) throws Exception {
		// Posts a form to the comment endpoint with the bearer token. The text is URL-encoded,
		// while thing_id and the other fields are sent as given.
		HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.reddit.com/api/comment").openConnection();
		connection.setRequestProperty("Authorization", "bearer " + token);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("api_type=json&thing_id=" + parent + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// The "\A" delimiter makes Scanner return the whole response body as one token.
		String body = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Takes the first "name" field holding a t1_ fullname; if there is none, the test fails
		// with the body as the message.
		java.util.regex.Matcher name = java.util.regex.Pattern.compile("\"name\"\\s*:\\s*\"(t1_\\w+)\"").matcher(body);
		assertTrue(body, name.find());
		return name.group(1);
	}
}
