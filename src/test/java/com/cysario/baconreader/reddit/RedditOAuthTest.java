package com.cysario.baconreader.reddit;

import android.content.Context;
import android.net.Uri;

import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.data.SessionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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

	/** What the sign-in web view does: send the authorize page's form with the user's password. */
	private static String signInAs(String user, String password) throws Exception {
		Uri authorize = Uri.parse(RedditOAuth.getAuthorizeUrl());
		StringBuilder form = new StringBuilder("user=" + user + "&passwd=" + password + "&authorize=Allow");
		for (String name : authorize.getQueryParameterNames()) {
			form.append('&').append(name).append('=').append(URLEncoder.encode(authorize.getQueryParameter(name), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("https://" + authorize.getHost() + authorize.getPath()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	@Test
	public void codeGivesSessionAndBearerCalls() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String redirect = signInAs("alice", "alice-pass");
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
