package com.cysario.baconreader.reddit;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SessionToken;
import com.cysario.baconreader.utils.JacksonMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.type.TypeReference;

/**
 * Sign-in by OAuth2 code grant against the site: the web view opens the authorize page, the site
 * redirects to REDIRECT_URI with a code, and the code is traded at api/v1/access_token for an
 * access token and a refresh token. Access tokens are renewed with the refresh token when they
 * expire. This app is an installed client, so its id carries no secret.
 */
public class RedditOAuth {
	private static final String CLIENT_ID = "baconreader-client";
	private static final String REDIRECT_URI = "baconreader://oauth";
	private static final String AUTHORIZE_URL = "https://ssl.reddit.com/api/v1/authorize.compact";
	private static final String ACCESS_TOKEN_URL = "https://www.reddit.com/api/v1/access_token";
	private static final String ME_URL = "https://oauth.reddit.com/api/v1/me";
	private static final String SCOPE = "account creddits identity edit flair history modflair modposts mysubreddits privatemessages read report save submit subscribe vote";
	/**
	 * Sent with the authorize request and checked on the redirect, so only an answer to our own
	 * request is accepted.
	 */
	private static final String STATE = UUID.randomUUID().toString();

	public static String getAuthorizeUrl() {
		return AUTHORIZE_URL + "?client_id=" + CLIENT_ID + "&response_type=code&state=" + STATE
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&duration=permanent&scope=" + Uri.encode(SCOPE);
	}

	public static boolean isRedirectUrl(String url) {
		return url != null && url.startsWith(REDIRECT_URI);
	}

	/**
	 * Trades the code of the redirect returnUrl for tokens, reads the account and makes it the
	 * current session.
	 */
	public static void createToken(final Context context, final String returnUrl, Tasks.OnCompleteListener<Void> listener) {
		Tasks.inst().add(new Tasks.Task<Void>(context, listener) {
			@Override
			public Void runTask() throws IOException {
				Uri uri = Uri.parse(returnUrl);
				String code = uri.getQueryParameter("code");
				if (!STATE.equals(uri.getQueryParameter("state")) || code == null) {
					throw new IOException("Login failed, please try again");
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("grant_type", "authorization_code");
				params.put("code", code);
				params.put("redirect_uri", REDIRECT_URI);
				Map<String, Object> token = requestToken(context, params);
				String accessToken = (String) token.get("access_token");
				User me = getMe(context, accessToken);
				SessionManager.createSession(context, accessToken, expiresIn(token), (String) token.get("refresh_token"), me);
				return null;
			}
		});
	}

	/**
	 * Gets a new access token for the stored account name and makes it the current session.
	 */
	public static void refreshToken(final Context context, final String name, final String refreshToken, Tasks.OnCompleteListener<Void> listener) {
		Tasks.inst().add(new Tasks.Task<Void>(context, listener) {
			@Override
			public Void runTask() throws IOException {
				Map<String, Object> token = requestToken(context, refreshParams(refreshToken));
				String accessToken = (String) token.get("access_token");
				User me = getMe(context, accessToken);
				SessionManager.createSession(context, accessToken, expiresIn(token), (String) token.get("refresh_token"), me);
				return null;
			}
		});
	}

	/**
	 * Runs on the caller's (background) thread. Returns the session's access token, renewed first
	 * when it has expired; null when it cannot be renewed (no refresh token, or the site refused
	 * it), so the request goes out without a session.
	 */
	public static String refreshSessionToken(Context context, SessionToken token) throws IOException {
		if (token.accessToken != null && token.expires > System.currentTimeMillis()) {
			return token.accessToken;
		}
		if (token.refreshToken == null) {
			return null;
		}
		Map<String, Object> answer;
		try {
			answer = requestToken(context, refreshParams(token.refreshToken));
		} catch (RefusedException e) {
			return null;
		}
		String accessToken = (String) answer.get("access_token");
		SessionManager.updateSession(token.name, accessToken, expiresIn(answer));
		return accessToken;
	}

	private static Map<String, String> refreshParams(String refreshToken) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", refreshToken);
		return params;
	}

	private static long expiresIn(Map<String, Object> token) {
		Object value = token.get("expires_in");
		return value instanceof Number ? ((Number) value).longValue() : 3600;
	}

	/**
	 * Posts to the token endpoint with the client's basic credentials. Throws RefusedException when
	 * the site answers but grants no token.
	 */
	private static Map<String, Object> requestToken(Context context, Map<String, String> params) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String credentials = Base64.encodeToString((CLIENT_ID + ":").getBytes("UTF-8"), Base64.NO_WRAP);
		headers.put("Authorization", "Basic " + credentials);

		RestClient client = new RestClient();
		int code = client.execute(context, RequestMethod.POST, ACCESS_TOKEN_URL, params, headers);
		if (code < 200 || code > 299) {
			throw new RefusedException("reddit: " + code + " " + client.getResponseMessage());
		}
		Map<String, Object> token = JacksonMapper.parseJson(client.getResponse(), new TypeReference<HashMap<String, Object>>() { });
		if (token == null || !(token.get("access_token") instanceof String)) {
			Object error = token != null ? token.get("error") : null;
			throw new RefusedException("reddit: " + (error != null ? error : "no access token"));
		}
		return token;
	}

	private static User getMe(Context context, String accessToken) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "bearer " + accessToken);

		RestClient client = new RestClient();
		int code = client.execute(context, RequestMethod.GET, ME_URL, null, headers);
		if (code < 200 || code > 299) {
			throw new IOException("reddit: " + code + " " + client.getResponseMessage());
		}
		User me = JacksonMapper.parseJson(client.getResponse(), new TypeReference<User>() { });
		if (me == null || me.name == null) {
			throw new IOException("reddit: account data missing");
		}
		return me;
	}

	private static class RefusedException extends IOException {
		RefusedException(String message) {
			super(message);
		}
	}
}
