package com.cysario.baconreader.reddit;

import android.content.Context;

import com.cysario.baconreader.SignIn;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 19: sign in with the authorize code, get a session, and make a bearer call as that user. */
@RunWith(RobolectricTestRunner.class)
public class RedditOAuthTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@Test
	public void codeGivesSessionAndBearerCalls() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String redirect = SignIn.authorize("alice", "alice-pass");
		assertTrue(redirect, RedditOAuth.isRedirectUrl(redirect));

		TaskResult<Void> login = new TaskResult<>();
		RedditOAuth.createToken(context, redirect, login);
		login.await();
		assertNull(login.error);
		assertTrue(SessionManager.hasCurrent());
		assertEquals("alice", SessionManager.getUsername());

		// api/v1/me answers only a bearer call on oauth.reddit.com, for the token's user
		TaskResult<User> me = new TaskResult<>();
		RedditApi.getMe(context, me);
		me.await();
		assertNull(me.error);
		assertEquals("alice", me.value.name);
	}
}
