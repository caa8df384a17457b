package com.cysario.baconreader;

import android.net.Uri;

import com.cysario.baconreader.reddit.RedditOAuth;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Test set-up: what the sign-in web view does for a seeded user, then the app's own token step. */
public final class SignIn {
	private SignIn() {
	}

	/** Sends the authorize page's form with the user's password; returns the redirect the web view gets. */
	public static String authorize(String user, String password) throws Exception {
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

	/** Signs in as a seeded user before the screens under test start. */
	public static void as(String user, String password) throws Exception {
		TaskResult<Void> login = new TaskResult<>();
		RedditOAuth.createToken(RuntimeEnvironment.getApplication(), authorize(user, password), login);
		login.await();
		assertNull(login.error);
	}
}
