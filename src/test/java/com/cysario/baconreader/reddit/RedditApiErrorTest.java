/*
 * Checks that RedditApi.getSubredditAbout reports a failed request as an error string rather than
 * as data. A known subreddit is fetched first to show that the call itself works. Then an unknown
 * name must leave the TaskResult not completed, with an error message that begins with a greeting
 * and says the app is no longer operational. Any session is logged out beforehand, so both calls
 * are anonymous.
 */
package com.cysario.baconreader.reddit;

import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.data.SessionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A non-2xx answer reaches the listener as RedditApi's error message, not as data. */
@RunWith(RobolectricTestRunner.class)
public class RedditApiErrorTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void anonymous() throws Exception {
		TaskResult.freshTasks();
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(RuntimeEnvironment.getApplication());
	}

	@Test
	public void unknownSubredditGivesTheErrorMessage() throws Exception {
		// the same call for a subreddit the site knows succeeds, so the failure below is the 404
		TaskResult<SubredditThing> known = new TaskResult<>();
		RedditApi.getSubredditAbout(RuntimeEnvironment.getApplication(), "pics", known);
		known.await();
		assertEquals("pics", known.value.data.display_name);

		TaskResult<SubredditThing> result = new TaskResult<>();
		RedditApi.getSubredditAbout(RuntimeEnvironment.getApplication(), "nosuchplace", result);
		result.await();
		assertFalse(result.completed);
		// The error string is also passed as the assertion message, so a failing check prints the
		// text that actually arrived.
		assertTrue(result.error, result.error.startsWith("Greetings!"));
		assertTrue(result.error, result.error.contains("BaconReader is no longer operational"));
	}
}
