/*
 * Builds reddit API calls. Most public methods assemble a path and a string-to-string parameter
 * map, then pass them to request, which wraps the work in a Task and queues it with Tasks. When
 * the task runs, httpRequest chooses the host, and whether to send a bearer header, from the
 * session token captured when the call was queued. It executes the call through RestClient and
 * turns any status outside 200–299 into an IOException. runTask then returns null, the raw body,
 * or a Jackson-parsed object checked through Validated, depending on the TypeReference the caller
 * passed. The public string arrays pair display titles with API keys by index.
 */
package com.cysario.baconreader.reddit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.connectivity.Tasks.OnCompleteListener;
import com.cysario.baconreader.connectivity.Tasks.Task;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SessionToken;
import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.type.TypeReference;

/**
 * Has only static members and no per-instance state; the session read through SessionManager is
 * the only outside state the methods consult.
 */
public class RedditApi {

	/**
	 * Paired with SORTTIME_KEYS by index, so both arrays must keep the same length (six) and
	 * order; index 2 gives the title "Day" and the key "day", which is sent as the "t" parameter.
	 */
	public static final String[] SORTTIME_TITLES = new String[] { "All", "Hour", "Day", "Week", "Month", "Year" };
	public static final String[] SORTTIME_KEYS = new String[] { "all", "hour", "day", "week", "month", "year" };

	/**
	 * Paired with SORT_KEYS by index (seven entries each); "What's hot" at index 1 maps to "hot",
	 * which getSubreddit appends to the listing path.
	 */
	public static final String[] SORT_TITLES = new String[] { "Best", "What's hot", "New", "Rising", "Top", "Gilded", "Controversial" };
	public static final String[] SORT_KEYS = new String[] { "best", "hot", "new", "rising", "top", "gilded", "controversial" };

	/**
	 * Paired with SEARCH_SORT_TITLES by index (five entries each), even though the keys are
	 * declared first here; the chosen key goes into getSearch's "sort" parameter.
	 */
	public static final String[] SEARCH_SORT_KEYS = new String[] { "relevance", "new", "hot", "top", "comments" };
	public static final String[] SEARCH_SORT_TITLES = new String[] { "Relevance", "New", "Hot", "Top", "Comments" };

	/**
	 * Paired with COMMENT_SORT_TITLES by index (six entries each): the key "confidence" is shown
	 * as "Best", and it is also the value getComments and getMoreChildren use when sort is null.
	 */
	public static final String[] COMMENT_SORT_KEYS = new String[] { "confidence", "top", "new", "controversial", "old", "qa" };
	public static final String[] COMMENT_SORT_TITLES = new String[] { "Best", "Top", "New", "Controversial", "Old", "Q&A" };

    /**
     * Message box names, passed as the where argument of getMessages, so MT_UNREAD produces the
     * path "message/unread.json".
     */
    public static final String MT_INBOX = "inbox";
    public static final String MT_UNREAD = "unread";
    public static final String MT_SENT = "sent";
    public static final String MT_MODERATOR = "moderator";
    public static final String MT_COMMENTS = "comments";
    public static final String MT_SELFREPLY = "selfreply";
    public static final String MT_MESSAGES = "messages";
    public static final String MT_MENTIONS = "mentions";

    /**
     * User listing names, passed as the where argument of getUserListing, so UL_SAVED produces
     * "user/<name>/saved.json"; the comment above getUserListing marks which ones need a logged-in
     * account.
     */
    public static final String UL_OVERVIEW = "overview";
    public static final String UL_COMMENTS = "comments";
    public static final String UL_SUBMITTED = "submitted";
    public static final String UL_GILDED = "gilded";
    public static final String UL_LIKED = "liked";
    public static final String UL_DISLIKED = "disliked";
    public static final String UL_HIDDEN = "hidden";
    public static final String UL_SAVED = "saved";


	/**
	 * Log tag for the HTML-parse debug message and the JSON-parse warning in httpRequest.
	 */
	private static final String TAG = "RedditApi";

	/**
	 * Fixes the HTTP method to GET and otherwise forwards everything unchanged to request; the
	 * three wrappers below do the same for POST, PUT and DELETE.
	 */
	private static <T> void redditGet(Context context, String path, Map<String, String> params, TypeReference<T> typeRef, OnCompleteListener<T> listener) {
		request(context, RequestMethod.GET, path, params, typeRef, listener);
	}

	private static <T> void redditPost(Context context, String path, Map<String, String> params, TypeReference<T> typeRef, OnCompleteListener<T> listener) {
		request(context, RequestMethod.POST, path, params, typeRef, listener);
	}

    private static <T> void redditPut(Context context, String path, Map<String, String> params, TypeReference<T> typeRef, OnCompleteListener<T> listener) {
        request(context, RequestMethod.PUT, path, params, typeRef, listener);
    }

    private static <T> void redditDelete(Context context, String path, Map<String, String> params, TypeReference<T> typeRef, OnCompleteListener<T> listener) {
        request(context, RequestMethod.DELETE, path, params, typeRef, listener);
    }

	/**
	 * Only queues the work and returns at once; the caller gets the parsed result or the error
	 * through the listener that the Task receives, not through a return value.
	 */
	private static <T> void request(final Context context, final RequestMethod method, final String path, final Map<String, String> params, final TypeReference<T> typeRef, 
			OnCompleteListener<T> listener) {
		
		// capture session token and closure parameters
		final SessionToken token = SessionManager.getToken();

		// The parameters are final so that the anonymous Task can read them later, when runTask
		// executes.
		Task<T> task = new Task<T>(context, listener) {
			@Override
			public T runTask() throws IOException {
				try {
					// The token captured above is passed in rather than read again, so a request
					// uses the session that was current when it was queued, even if the session
					// changes before the task runs.
					String response = httpRequest(context, method, path, params, token);

					// A null typeRef means the caller wants no body, as in the fire-and-forget
					// actions further down. The response text is dropped, and the listener (if
					// any) gets null.
					if (typeRef == null) return null;
					// When T is String, the body is returned as it came, without JSON parsing;
					// getSubredditStylesheet relies on this.
					if (typeRef.getType().equals(String.class)) return (T)response;
					
					T jsonObj = JacksonMapper.parseJson(response, typeRef);
					
					// Only parsed types that implement Validated are checked. A result whose
					// isValid() is false is turned into an IOException naming its class, so a
					// structurally wrong reply goes down the same path as a network error.
					if (jsonObj != null && jsonObj instanceof Validated && !((Validated)jsonObj).isValid()) {
						throw new IOException("Validation failed for " + jsonObj.getClass().getSimpleName());
					}
					return jsonObj;
				} catch (IOException e) {
                    // Any IOException from httpRequest, parsing or validation is rethrown as a new
                    // IOException with this one fixed text. The original message, such as the
                    // "reddit: ..." text built in httpRequest, is not passed on, and no cause is
                    // attached.
                    throw new IOException("Greetings!\n\n,\n\nWe wanted to take a moment to share some bittersweet news with you. As of July 1, 2023, BaconReader is no longer operational due to the changes with the Reddit API. Please accept our heartfelt gratitude for your unwavering support over the past 12 remarkable years.\n\n" +
                            "To those of you who found comfort and joy in launching the app out of muscle memory or for nostalgic reasons, please know that we miss you dearly. Your presence brought warmth to our hearts, and we cherish the memories we've shared together. ❤\n\n" +
                            "With heartfelt gratitude and a touch of sadness,\n\n" +
                            "The BaconReader Team 🥓\n\n" +
                            "\n(If this message is reaching you before July 1st, there is a possibility that there is a connection problem or the server is experiencing downtime.)");
                }
			}
		};
		
		// Adding the task to the shared Tasks instance is what starts the work; building the Task
		// alone sends nothing.
		Tasks.inst().add(task);
	}

	/**
	 * Establishes network communication and returns plain text reddit api response
	 * or throws an exception with the response message
	 * @return response
	 * @throws IOException
	 */
	private static String httpRequest(Context context, RequestMethod method, String path, Map<String, String> params, SessionToken token) throws IOException {
		// access_token stays null for an anonymous user and also when the refresh below returns
		// null; both cases then take the anonymous branch.
		String access_token = null, url;
		Map<String, String> headers = new HashMap<String, String>();
		// The token is refreshed through RedditOAuth before each authenticated call, and the
		// string it returns becomes the bearer value.
		if (token != null) access_token = RedditOAuth.refreshSessionToken(context, token);

		// A refreshed token routes the call to the OAuth host with an Authorization header; the
		// path is appended unchanged, so callers pass it without a leading host.
		if (access_token != null) {
			// logged in and refresh was good
			url = "https://oauth.reddit.com/" + path;
			headers.put("Authorization", "bearer " + access_token);
		} else {
			// anonymous user
			if (path.equals("api/morechildren")) {
				url = "https://api.reddit.com/" + path;
			} else {
				url = "https://www.reddit.com/" + path;
			}
		}

		RestClient client = new RestClient();
		// The status code decides success below; the body is read right after, before any error
		// handling, because both the success and error branches need it.
		int code = client.execute(context, method, url, params, headers);
		String response = client.getResponse();

		// A status from 200 to 299 returns the body unchanged; anything else is turned into an
		// IOException whose message is built in the lines below.
		if (code < 200 || code > 299) {
			// Default message in case the body yields nothing better; for example, status 404 with
			// message "Not Found" gives "404 Not Found", and then "reddit: 404 Not Found".
			String msg = code + " " + client.getResponseMessage();

			// try to get error message from response
			if (response.startsWith("<")) {
				int startPos = response.indexOf("<h2>");
				// The search for the closing tag starts at the opening tag. For
				// "<html><h2>Forbidden</h2>", startPos is 6 and endPos is 19, so the substring
				// from 10 to 19 is "Forbidden".
				int endPos = response.indexOf("</h2>", startPos);
				// Both tags must be present; otherwise the status-based default message is kept
				// and only a debug line is logged.
				if (startPos != -1 && endPos != -1) {
					msg = response.substring(startPos + 4, endPos); // 4 is length of tag to skip
				} else {
					Log.d(TAG, "Can't parse HTML in HTTP error response");
				}

			} else {
				try {
					// The JSON body is read as a plain map, and only a string "explanation" value
					// replaces the default message; a parse failure is logged and the default
					// kept.
					Map<String, ?> map = JacksonMapper.parseJson(response, new TypeReference<HashMap<String, Object>>() { });
					Object explanation = map.get("explanation");
					if (explanation != null && explanation instanceof String) {
						msg = (String)explanation;
					}

				} catch (JsonProcessingException e) {
					Utils.logWarning(TAG, e);
				}
			}

			// The "reddit: " prefix is added only if it is not already there, so a message that
			// already carries it is not doubled.
			if (msg != null && !msg.startsWith("reddit: ")) msg = "reddit: " + msg;

			throw new IOException(msg);
		}

		return response;
	}

	/**
	 * Sent as a POST, with the current username as "name"; "link" is added only for a post-level
	 * request, so a null linkName asks about the user's flair in the subreddit.
	 */
	public static void getFlairselector(Context context, String subreddit, String linkName, OnCompleteListener<FlairSelector> listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", SessionManager.getUsername());
		params.put("r", subreddit);
        if (linkName != null) params.put("link", linkName);
		redditPost(context, "api/flairselector", params, new TypeReference<FlairSelector>() { }, listener);
	}

    /**
     * The value given as flairCssClass is sent as "flair_template_id". With a null typeRef, the
     * listener receives null on success and learns only whether the call failed.
     */
    public static void selectFlair(Context context, String subreddit, String linkName, String flairText, String flairCssClass, OnCompleteListener<Void> listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", SessionManager.getUsername());
		params.put("r", subreddit);
        params.put("text", flairText);
        params.put("flair_template_id", flairCssClass);
        params.put("api_type", "json");
        if (linkName != null) params.put("link", linkName);
		redditPost(context, "api/selectflair", params, null, listener);
	}

    /**
     * Same "name" and "r" pair as the flair selector, but sent as a GET and parsed as a list.
     */
    public static void getLinkFlairs(Context context, String subreddit, OnCompleteListener<List<LinkFlair>> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", SessionManager.getUsername());
        params.put("r", subreddit);
        redditGet(context, "api/link_flair", params, new TypeReference<List<LinkFlair>>() { }, listener);
    }

	/**
	 * These account calls have no parameters; they work only through the OAuth branch of
	 * httpRequest when a token refresh succeeds.
	 */
	public static void getMe(Context context, OnCompleteListener<User> listener) {
		redditGet(context, "api/v1/me/", null, new TypeReference<User>() { }, listener);
	}

	public static void getMeFriends(Context context, OnCompleteListener<UserList> listener) {
		redditGet(context, "api/v1/me/friends/", null, new TypeReference<UserList>() { }, listener);
	}

    public static void getMePrefs(Context context, OnCompleteListener<HashMap<String, Object>> listener) {
        redditGet(context, "api/v1/me/prefs/", null, new TypeReference<HashMap<String, Object>>() {}, listener);
    }

    /**
     * This path starts with a slash, unlike most others, and is appended as it stands after the
     * host.
     */
    public static void getBlocked(Context context, OnCompleteListener<UserList> listener) {
        redditGet(context, "/prefs/blocked", null, new TypeReference<UserList>() {}, listener);
    }

	/**
	 * These subreddit reads build "r/<name>/..." paths with an explicit .json suffix, and the type
	 * reference picks the parsed class.
	 */
	public static void getSubredditAbout(Context context, String subreddit, OnCompleteListener<SubredditThing> listener) {
		redditGet(context, "r/" + subreddit + "/about.json", null, new TypeReference<SubredditThing>() { }, listener);
	}


	public static void getSubredditRule(Context context, String subreddit, OnCompleteListener<RulesResponse> listener) {
		redditGet(context, "r/" + subreddit + "/about/rules.json", null, new TypeReference<RulesResponse>() { }, listener);
	}

	/**
	 * Unlike its neighbours, this path puts the subreddit name straight after "api/v1/" with no
	 * "r/" segment.
	 */
	public static void getSubredditPostRule(Context context, String subreddit, OnCompleteListener<PostRequirementResponse> listener) {
		redditGet(context, "api/v1/" + subreddit + "/post_requirements.json", null, new TypeReference<PostRequirementResponse>() { }, listener);
	}

	public static void getSubredditAboutModerators(Context context, String subreddit, OnCompleteListener<UserList> listener) {
		redditGet(context, "r/" + subreddit + "/about/moderators.json", null, new TypeReference<UserList>() { }, listener);
	}

	/**
	 * Uses a String type reference, so runTask returns the raw body instead of parsing it.
	 */
	public static void getSubredditStylesheet(Context context, String subreddit, OnCompleteListener<String> listener) {
		redditGet(context, "r/" + subreddit + "/stylesheet.json", null, new TypeReference<String>() { }, listener);
	}


    /**
     * Shared paging parameters. before and after are stored even when null, and limit is added
     * only when it is positive; for example, limit 25 becomes "25", and limit 0 leaves the server
     * default.
     */
    private static Map<String, String> listingParams(String before, String after, int limit) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("before", before);
        params.put("after", after);
        if (limit > 0) params.put("limit", String.valueOf(limit));
        return params;
    }


    // where is one of the MT_ message types
    public static void getMessages(Context context, String where, String before, String after, int limit, OnCompleteListener<Listing> listener) {
        // The where value is placed straight into the path, so MT_INBOX gives
        // "message/inbox.json".
        Map<String, String> params = listingParams(before, after, limit);
		redditGet(context, "message/" + where + ".json", params, new TypeReference<Listing>() { }, listener);
    }



    // the .json suffix is only added when not logged in
    public static void getSearch(Context context, String subreddit, String sort, String sortTime, String query, String before, String after, int limit, OnCompleteListener<Listing> listener) {
        String prefix = "";
        String path;
		if (subreddit != null) {
			// A name starting with '~' marks a multi and needs a non-empty subreddit string. For
			// subreddit "~pics" and query "cats reddit:~pics", the query becomes "cats" and the
			// prefix becomes "me/m/pics/".
			if (subreddit.charAt(0) == '~') {
				query = query.replace("reddit:" + subreddit, "").trim();
				prefix = "me/m/" + subreddit.substring(1, subreddit.length()) + "/";
			} else {
				// The name is trimmed only in this branch, so " pics " becomes "r/pics/".
				prefix = "r/" + subreddit.trim() + "/";
			}
        }
		path = prefix + "search";
		// hasCurrent decides the suffix, so a logged-in search is "r/pics/search" and an anonymous
		// one is "r/pics/search.json".
		if (!SessionManager.hasCurrent()) path += ".json";

        Map<String, String> params = listingParams(before, after, limit);
        params.put("q", query);
        params.put("sort", sort);
        params.put("t", sortTime);
        // restrict_sr is always "on", which limits results to the prefix's subreddit or multi when
        // one is given.
        params.put("restrict_sr", "on");

        redditGet(context, path, params, new TypeReference<Listing>() { }, listener);
    }


	public static void getMulti(Context context, String multiAuthor, String multiName, String path, String sortTime, String before, String after, int limit, OnCompleteListener<Listing> listener) {
		// A null author means the caller's own multi. With author "x", name "y" and path "top",
		// the result is "user/x/m/y/top.json", and an empty path gives "user/x/m/y.json".
		String prefix = (multiAuthor == null) ? "me" : "user/" + multiAuthor;
		prefix += "/m/" + multiName;

		if (path != null && path.length() > 0) prefix += "/" + path;
		prefix += ".json";

        Map<String, String> params = listingParams(before, after, limit);
		// "t" is set even when sortTime is null; whether a sort needs it can be checked with
		// sortRequiresTime.
		params.put("t", sortTime);

		redditGet(context, prefix, params, new TypeReference<Listing>() { }, listener);
	}


	/**
	 * Only "top" and "controversial" return true, and null returns false; callers use it to decide
	 * whether a sort-time choice applies.
	 */
	public static boolean sortRequiresTime(String sort) {
		return (sort != null && (sort.equals("top") || sort.equals("controversial"))) ? true : false;
	}

	public static void getSubreddit(Context context, String subreddit, String sort, String sortTime, String before, String after, int limit, OnCompleteListener<Listing> listener) {
		String prefix = "";

		// An empty or null subreddit leaves the front page. Subreddit "pics" with sort "top" gives
		// "r/pics/top.json", and both empty give just ".json".
		if (subreddit != null && subreddit.length() > 0) prefix = "r/" + subreddit + "/";
		if (sort != null && sort.length() > 0) prefix += sort;
		prefix += ".json";

        Map<String, String> params = listingParams(before, after, limit);
		params.put("t", sortTime);
		// obey_over18 is "true" only when a session is current, and "false" for anonymous
		// browsing.
		params.put("obey_over18", SessionManager.hasCurrent() ? "true" : "false");

		redditGet(context, prefix, params, new TypeReference<Listing>() { }, listener);
	}

	/**
	 * Requests the /api/morechildren api call.
	 * @param linkName The id of the post, without the t3_ prefix
	 * @param sort Comment sort, "confidence" if null
	 * @param children Fullnames of the children to load
	 */
	public static void getMoreChildren(Context context, String linkName, String sort, List<String> children, OnCompleteListener<MoreChildrenResponse> listener) {
		// A null sort falls back to "confidence", the key listed first in COMMENT_SORT_KEYS.
		if (sort == null) sort = "confidence";
		Map<String, String> params = new HashMap<String, String>();
		// The caller passes the bare post id, and the "t3_" prefix is added here, so "abc" is sent
		// as "t3_abc".
		params.put("link_id", "t3_" + linkName);
		params.put("api_type", "json");
		params.put("sort", sort);
        // The children are joined with commas, so ["c1","c2"] becomes "c1,c2". httpRequest sends
        // this path to the api host when anonymous.
        params.put("children", TextUtils.join(",", children));
		redditPost(context, "api/morechildren", params, new TypeReference<MoreChildrenResponse>() { }, listener);
	}


	// context and limit are only sent when positive
	public static void getComments(Context context, String subreddit, String fullname, int context_amt, String sort, int limit, OnCompleteListener<List<Listing>> listener) {
		String prefix;
		// An empty or null fullname loads the whole thread at "comments/<subreddit>/.json".
		// Otherwise the "-" placeholder segment is followed by the fullname, giving
		// "comments/<subreddit>/-/<fullname>/.json".
		if (TextUtils.isEmpty(fullname)) {
			prefix = "comments/" + subreddit + "/.json";
		} else {
			prefix = "comments/" + subreddit + "/-/" + fullname + "/.json";
		}

		Map<String, String> params = new HashMap<String, String>();
		if (context_amt > 0) params.put("context", String.valueOf(context_amt));
		if (limit > 0) params.put("limit", String.valueOf(limit));
		// As in getMoreChildren, a null sort becomes "confidence". Unlike context and limit, sort
		// is always sent.
		if (sort == null) sort = "confidence";
		params.put("sort", sort);

		// Calls request directly with GET, which is equivalent to redditGet here; the reply is
		// parsed as a list of listings.
		request(context, RequestMethod.GET, prefix, params, new TypeReference<List<Listing>>() { }, listener);
	}


	// gets a user's listing.
	// where can be "overview", "comments", "submitted" (links), "gilded", or "liked"/"disliked"/"hidden"/"saved" (need user account)
	public static void getUserListing(Context context, String user, String where, String before, String after, int limit, Map<String, String> otherParams, OnCompleteListener<Listing> listener) {
		String prefix = "user/" + user + "/" + where + ".json";

		Map<String, String> params = listingParams(before, after, limit);
		// otherParams are copied in after the paging values, so a key such as "limit" in
		// otherParams overrides the one listingParams set.
		if (otherParams != null && otherParams.size() > 0) params.putAll(otherParams);

		redditGet(context, prefix, params, new TypeReference<Listing>() { }, listener);
	}

	/**
	 * The user name is placed in the path as given, with no encoding, in this and the next call.
	 */
	public static void getUserTrophies(Context context, String user, OnCompleteListener<TrophyList> listener) {
		redditGet(context, "api/v1/user/" + user + "/trophies.json", null, new TypeReference<TrophyList>() { }, listener);
	}

	public static void getUserAbout(Context context, String user, OnCompleteListener<UserThing> listener) {
		redditGet(context, "user/" + user + "/about.json", null, new TypeReference<UserThing>() { }, listener);
	}

    public static void getModQueue(Context context, String subreddit, String before, String after, int limit, OnCompleteListener<Listing> listener) {
        Map<String, String> params = listingParams(before, after, limit);
        // The path is fixed to the combined "r/mod" queue and starts with a slash.
        redditGet(context, "/r/mod/about/modqueue.json", params, new TypeReference<Listing>() {}, listener);
    }



	// My Subreddits
	public static void getSubredditsMine(Context context, String before, String after, int limit, OnCompleteListener<Listing> listener) {
        // The subreddit list calls below use "reddits/..." paths; only "mine" and "search" take
        // paging parameters.
        Map<String, String> params = listingParams(before, after, limit);
		redditGet(context, "reddits/mine.json", params, new TypeReference<Listing>() { }, listener);
	}

	public static void getSubredditsPopular(Context context, OnCompleteListener<Listing> listener) {
		redditGet(context, "reddits/popular.json", null, new TypeReference<Listing>() { }, listener);
	}

	public static void getSubredditsSearch(Context context, String before, String after, int limit, String query, OnCompleteListener<Listing> listener) {
        Map<String, String> params = listingParams(before, after, limit);
		// "q" is added after the paging values, so it sits alongside before, after and limit.
		params.put("q", query);
		redditGet(context, "reddits/search.json", params, new TypeReference<Listing>() { }, listener);
	}


	// functions that don't return any value

	public static void delete(Context context, String thingName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", thingName);
		redditPost(context, "api/del", params, null, null);
	}

	/**
	 * direction is sent as its decimal text, so -1 becomes "dir=-1".
	 */
	public static void vote(Context context, int direction, String thingName) {
        Map<String, String> params = new HashMap<String, String>();
		params.put("dir", String.valueOf(direction));
		params.put("id", thingName);
		redditPost(context, "api/vote", params, null, null);
	}

	/**
	 * hide, unhide, save and unsave each send a fixed "executed" value next to the thing id, and
	 * each uses its own endpoint.
	 */
	public static void unhide(Context context, String thingName) {
        Map<String, String> params = new HashMap<String, String>();
		params.put("executed", "unhidden");
		params.put("id", thingName);
		redditPost(context, "api/unhide", params, null, null);
	}

	public static void hide(Context context, String thingName) {
        Map<String, String> params = new HashMap<String, String>();
		params.put("executed", "hidden");
		params.put("id", thingName);
		redditPost(context, "api/hide", params, null, null);
	}

	public static void unsave(Context context, String thingName) {
        Map<String, String> params = new HashMap<String, String>();
		params.put("executed", "unsaved");
		params.put("id", thingName);
		redditPost(context, "api/unsave", params, null, null);
	}

	public static void save(Context context, String thingName) {
        Map<String, String> params = new HashMap<String, String>();
		params.put("executed", "saved");
		params.put("id", thingName);
		redditPost(context, "api/save", params, null, null);
	}

	/**
	 * Every listed field is put into the map even when null; flair_id and flair_text are added
	 * only when flairClass is non-empty, and flairClass is sent as "flair_id".
	 */
	public static void submit(Context context, String captcha, String iden, String kind, boolean sendReplies, String sr, String text, String title, String url,
                              String flairText, String flairClass, boolean nsfw, OnCompleteListener<SubmitResponse> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("api_type", "json");
        params.put("captcha", captcha);
        params.put("iden", iden);
        params.put("kind", kind);
        // Booleans are written as "true"/"false" text, both here and in the nsfw parameter below.
        params.put("sendreplies", sendReplies ? "true" : "false");
        params.put("sr", sr);
        params.put("text", text);
        params.put("title", title);
        params.put("url", url);
        params.put("validate_on_submit", "true");
        if (!TextUtils.isEmpty(flairClass)) {
            params.put("flair_id", flairClass);
            params.put("flair_text", flairText);
        }
        params.put("nsfw", String.valueOf(nsfw));

		redditPost(context, "api/submit", params, new TypeReference<SubmitResponse>() {}, listener);
	}

    /**
     * Uses the same "api/submit" endpoint as submit; crosspost_fullname names the source post, and
     * the flair rule matches submit.
     */
    public static void submitCrosspost(Context context, String sr, String title, boolean sendReplies, String url, String kind, String fullname,
                                       String flairText, String flairClass, boolean nsfw, OnCompleteListener<SubmitResponse> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("sr", sr);
        params.put("title", title);
        params.put("sendreplies", sendReplies ? "true" : "false");
        params.put("url", url);
        params.put("kind", kind);
        params.put("crosspost_fullname", fullname);
        params.put("api_type", "json");
        params.put("validate_on_submit", "true");
        if (!TextUtils.isEmpty(flairClass)) {
            params.put("flair_id", flairClass);
            params.put("flair_text", flairText);
        }
        params.put("nsfw", String.valueOf(nsfw));
        redditPost(context, "api/submit", params, new TypeReference<SubmitResponse>() { }, listener);
    }

    /**
     * Private message send; api_type "json" is passed here as in the other write calls that parse
     * a reply.
     */
    public static void compose(Context context, String captcha, String iden, String subject, String text, String to, OnCompleteListener<CommentResponse> listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_type", "json");
		params.put("captcha", captcha);
		params.put("iden", iden);
		params.put("subject", subject);
		params.put("text", text);
		params.put("to", to);
		redditPost(context, "api/compose", params, new TypeReference<CommentResponse>() { }, listener);
	}

	/**
	 * Reply to the thing named by thingId; the parsed CommentResponse goes through the Validated
	 * check in runTask if that type implements it.
	 */
	public static void comment(Context context, String thingId, String text, OnCompleteListener<CommentResponse> listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_type", "json");
		params.put("text", text);
		params.put("thing_id", thingId);
		redditPost(context, "api/comment", params, new TypeReference<CommentResponse>() { }, listener);
	}

	/**
	 * Same parameters as comment plus "validate_on_submit", but sent to the edit endpoint.
	 */
	public static void editUserText(Context context, String thingId, String text, OnCompleteListener<CommentResponse> listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_type", "json");
		params.put("thing_id", thingId);
		params.put("text", text);
		params.put("validate_on_submit", "true");
		redditPost(context, "api/editusertext", params, new TypeReference<CommentResponse>() { }, listener);
	}

	public static void storeVisits(Context context, List<String> links) {
		Map<String, String> params = new HashMap<String, String>();
		// The links are joined with commas into a single value, as in getMoreChildren.
		params.put("links", TextUtils.join(",", links));
		// ignore errors for this one
		redditPost(context, "api/store_visits", params, null, null);
	}

    /**
     * read and unread message calls send only the id and, like the other fire-and-forget actions,
     * report nothing back.
     */
    public static void readMessage(Context context, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        redditPost(context, "api/read_message", params, null, null);
    }

    public static void unreadMessage(Context context, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        redditPost(context, "api/unread_message", params, null, null);
    }

    /**
     * Passes a null params map, which request forwards to RestClient unchanged.
     */
    public static void readAllMessages(Context context) {
        redditPost(context, "api/read_all_messages", null, null, null);
    }

    /**
     * Sent as DELETE, with the user both in the path and as "name"; the type argument is not used
     * in the request.
     */
    public static void unfriend(Context context, String user, String type, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", user);
        redditDelete(context, "api/v1/me/friends/" + user, params, null, listener);
    }

    /**
     * Sent as PUT, with a hand-built JSON object carried in a "json" form parameter; the user name
     * is inserted into the JSON text as it stands.
     */
    public static void friend(Context context, String user, String type, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", "{\"name\": \"" + user + "\"}");
        redditPut(context, "api/v1/me/friends/" + user, params, null, listener);
    }

    /**
     * isSpam is written as "true" or "false" in the "spam" parameter.
     */
    public static void remove(Context context, String id, boolean isSpam) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("spam", Boolean.toString(isSpam));
        redditPost(context, "api/remove", params, null, null);
    }

    /**
     * state is a boxed Boolean and is unboxed by Boolean.toString, so a null value throws before
     * anything is queued.
     */
    public static void stickyPost(Context context, String id, Boolean state) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("state", Boolean.toString(state));
        redditPost(context, "api/set_subreddit_sticky", params, null, null);
    }

    /**
     * how is unboxed for the ternary, so a null throws. The flags are sent as "yes"/"no" and
     * "1"/"0", and this call uses "type" rather than "api_type".
     */
    public static void distinguishPost(Context context, String id, Boolean how, boolean sticky) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("how", how ? "yes" : "no");
        params.put("sticky", sticky ? "1" : "0");
        params.put("type", "json");
        redditPost(context, "api/distinguish", params, null, null);
    }

    public static void approve(Context context, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        redditPost(context, "api/approve", params, null, null);
    }

    /**
     * Toggles reply notifications for the thing; state is sent as "true" or "false".
     */
    public static void changeInboxReplies(Context context, String id, boolean state) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("state", state ? "true": "false");
        redditPost(context, "api/sendreplies", params, null, null);
    }

    public static void ignore(Context context, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        redditPost(context, "api/ignore_reports", params, null, null);
    }

    public static void unignore(Context context, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        redditPost(context, "api/unignore_reports", params, null, null);
    }

    /**
     * Maps the arguments onto report fields: subject becomes "id", type becomes "reason", and to
     * becomes "other_reason".
     */
    public static void report(Context context, String subject, String type, String to) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", subject);
        params.put("reason", type);
        params.put("other_reason", to);
        params.put("api_type", "json");
        redditPost(context, "api/report", params, null, null);
    }

    /**
     * One endpoint handles both directions, with the action chosen by the boolean: "sub" or
     * "unsub".
     */
    public static void setSubscribed(Context context, String subreddit, boolean subscribed, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", subscribed ? "sub" : "unsub");
        params.put("sr", subreddit);
        redditPost(context, "api/subscribe", params, null, listener);
    }

    /**
     * Lists the caller's own multis; the reply is a JSON array, so it is parsed as a list.
     */
    public static void getMultiMine(Context context, OnCompleteListener<List<LabeledMulti>> listener) {
        redditGet(context, "api/multi/mine/", null, new TypeReference<List<LabeledMulti>>() {}, listener);
    }

    public static void postMulti(Context context, String multiName, boolean isPrivate, List<String> subreddits, boolean isNew, OnCompleteListener<LabeledMulti> listener) {
        // A new multi is created with POST, and an existing one is updated with PUT.
        RequestMethod method = RequestMethod.PUT;
        if (isNew) method = RequestMethod.POST;

        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{\"name\": \"").append(multiName).append("\", ");
        jsonBuilder.append("\"visibility\": \"").append(isPrivate ? "private" : "public").append("\", ");
        jsonBuilder.append("\"subreddits\": [");
        boolean first = true;
        // Empty names are skipped, and the first flag puts commas only between written entries, so
        // ["pics","","aww"] becomes [{"name": "pics"}, {"name": "aww"}].
        for (String sr : subreddits) {
            if (sr.length() > 0) {
                if (!first) jsonBuilder.append(", ");
                jsonBuilder.append("{\"name\": \"").append(sr).append("\"}");
                first = false;
            }
        }
        jsonBuilder.append("]}");
        // The same "/user/<me>/m/<name>" path is sent as the "multipath" parameter and appended to
        // "api/multi"; it starts with a slash, so the call path becomes "api/multi/user/...".
        String path = "/user/" + SessionManager.getUsername() + "/m/" + multiName;

        Map<String, String> params = new HashMap<String, String>();
        params.put("model", jsonBuilder.toString());
        params.put("multipath", path);

        request(context, method, "api/multi" + path, params, new TypeReference<LabeledMulti>() {}, listener); // not a redditGet, could be a POST or PUT
    }

    public static void deleteMulti(Context context, String multiName, OnCompleteListener<Void> listener) {
        // Builds the same path as postMulti, so a multi created there is addressed identically
        // here; the DELETE has no params and no parsed body.
        String path = "/user/" + SessionManager.getUsername() + "/m/" + multiName;
        request(context, RequestMethod.DELETE, "api/multi" + path, null, null, listener);
    }

    /**
     * The boolean picks the endpoint rather than a parameter, and lockComments below does the
     * same.
     */
    public static void markNSFW(Context context, String fullname, boolean nsfw, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", fullname);
        redditPost(context, nsfw ? "api/marknsfw" : "api/unmarknsfw", params, null, listener);
    }

    public static void lockComments(Context context, String fullname, boolean lock, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", fullname);
        redditPost(context, lock ? "api/lock" : "api/unlock", params, null, listener);
    }

    /**
     * Blocks the author of the thing given by fullname; the listener receives null on success.
     */
    public static void block(Context context, String fullname, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", fullname);
        redditPost(context, "api/block", params, null, listener);
    }

    /**
     * Sent to "api/unfriend", with the container and relationship type naming which list the thing
     * is removed from.
     */
    public static void removeRelationship(Context context, String container, String thingId, String relationship, OnCompleteListener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("container", container);
        params.put("id", thingId);
        params.put("type", relationship);
        redditPost(context, "api/unfriend", params, null, listener);
    }

    /**
     * This overload puts the fullname in the v1 path and sends no parameters.
     */
    public static void giveGold(Context context, String fullname, OnCompleteListener<Void> listener) {
        redditPost(context, "api/v1/gold/gild/" + fullname, null, null, listener);
    }

    /**
     * This overload uses the v2 endpoint with a gild level, a fixed non-anonymous flag and an
     * empty message, and parses a GiveGoldResponse.
     */
    public static void giveGold(Context context, String fullname, String level, OnCompleteListener<GiveGoldResponse> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("gild_type", level);
        params.put("is_anonymous", "false");
        params.put("thing_id", fullname);
        params.put("message", "");
        redditPost(context, "api/v2/gold/gild", params, new TypeReference<GiveGoldResponse>() { }, listener);
    }

}
