/*
 * Checks that link listings load through LinksetManager against the stub server. The load helper
 * starts a replacing load into a TaskResult, blocks until it finishes, asserts there is no error
 * and casts each returned item to Link. The test then requires two known front-page titles to be
 * present. It also requires an r/pics listing sorted by new to hold at least three links, all from
 * pics, with created_utc never rising from one link to the next. Before each test, fresh tasks are
 * set up and any existing session is logged out, so every request goes out anonymously.
 */
package com.cysario.baconreader.data;

import android.content.Context;

import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.reddit.Link;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the front page and a subreddit's listing load from the site (the local stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LinksetManagerTest {
	private final Object caller = new Object();

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void anonymous() throws Exception {
		TaskResult.freshTasks();
		Context context = RuntimeEnvironment.getApplication();
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(context);
	}

	private List<Link> load(LinksetKey key) throws Exception {
		TaskResult<LinksetManager.LinksetResult> result = new TaskResult<>();
		LinksetManager.loadLinkset(RuntimeEnvironment.getApplication(), caller, key, LinksetManager.LOAD_REPLACE, result);
		result.await();
		assertNull(result.error);
		List<Link> links = new ArrayList<>();
		// The cast throws ClassCastException if the listing holds any item that is not a Link,
		// which fails the test.
		for (Object item : result.value.items) links.add((Link) item);
		return links;
	}

	@Test
	public void frontPageAndSubredditListingLoad() throws Exception {
		List<Link> front = load(new LinksetKey(new RedditId("", false), "hot", null, null));
		List<String> titles = new ArrayList<>();
		for (Link link : front) titles.add(link.title);
		assertTrue(titles.toString(), titles.contains("City council votes on the new bridge"));
		assertTrue(titles.toString(), titles.contains("Sunset over the bay"));

		List<Link> pics = load(new LinksetKey(new RedditId("pics", false), "new", null, null));
		assertTrue(pics.size() >= 3);
		for (int i = 0; i < pics.size(); i++) {
			assertEquals("pics", pics.get(i).subreddit);
			// Starting at i = 0 but comparing only when i > 0 pairs each link with the one before
			// it; equal timestamps pass, so 100, 100, 90 is accepted.
			if (i > 0) assertTrue("newest first", pics.get(i - 1).created_utc >= pics.get(i).created_utc);
		}
	}
}
