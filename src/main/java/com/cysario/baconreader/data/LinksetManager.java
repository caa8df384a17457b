package com.cysario.baconreader.data;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.ui.main.MainActivity;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinksetManager {
	private static final String TAG = "LinksetManager";
	private static final boolean DEBUG = false;
	
	/** Use the cached links if any, otherwise load from the start */
	public static final int LOAD_INIT = 0;
	/** Continue loading after the last loaded link */
	public static final int LOAD_AFTER = 1;
	/** Load from the start and replace the cached links */
	public static final int LOAD_REPLACE = 2;
	
	private static final String CURRENT_OWNER = "current"; 
	
	private static long lastExpire = 0;
	
	private static Map<LinksetKey, Linkset> linksets = new HashMap<>();
	private static WeakHashMap<Object, LinksetKey> callers = new WeakHashMap<>();
	private static Map<String, String> randomSubreddits = new HashMap<>();
	private static WeakHashMap<Context, Set<String>> readers = new WeakHashMap<>();
	private static List<String> visited = new ArrayList<>();

	private static synchronized Linkset openLinkset(Object caller, LinksetKey key) {
		Linkset linkset = linksets.get(key);
		if (linkset == null) {
			deleteExpiredLinksets();
			
			linkset = DBManager.getLinkset(key);
			if (linkset != null) {
				linksets.put(key, linkset);
				if (key.redditId.isRandom() && linkset.list.size() > 0) {
					randomSubreddits.put(getOwnerCode(key), linkset.list.get(0).subreddit);
				}
			}
		}
		
		if (linkset == null) {
			linkset = new Linkset();
			linksets.put(key, linkset);
		}
		
		callers.put(caller, key);
		
		cleanup();
		
		return linkset;
	}

	public static synchronized void releaseLinkset(Object caller) {
		callers.remove(caller);
		
		cleanup();
	}

	private static String debugLinksets(LinksetKey key) {
		List<String> keys = new ArrayList<>();
		for (LinksetKey k : linksets.keySet()) {
			keys.add("[" + k.toString() + "]");
		}
		
		return " in mem: " + (keys.size() == 0 ? "none" : TextUtils.join(" ", keys));
	}

	private static void cleanup() {
		Iterator<Map.Entry<LinksetKey, Linkset>> it = linksets.entrySet().iterator();
		while (it.hasNext()) {
			LinksetKey key = it.next().getKey();
			if (!callers.containsValue(key)) {
				it.remove();
			}
		}
	}

	private static void deleteExpiredLinksets() {
		if (lastExpire > System.currentTimeMillis() - 60000) {
			return;
		}
		
		lastExpire = System.currentTimeMillis();
		List<Long> deleted = DBManager.deleteExpiredLinksets();
		for (long rowId : deleted) {
			for (Linkset linkset : linksets.values()) {
				if (linkset.rowId == rowId) {
					linkset.rowId = 0;
				}
			}
		}
	}

	public static synchronized void clearRandomForCurrentOwner() {
		randomSubreddits.remove(CURRENT_OWNER);
	}

	public static synchronized void clearLinkset(LinksetKey key) {
		Linkset linkset = linksets.get(key);
		if (linkset == null) {
			return;
		}
		
		linkset.list.clear();
		linkset.after = null;
		
		if (linkset.rowId > 0) {
			DBManager.updateLinkset(linkset, linkset.list, true);
		}
	}

	public static synchronized void onSessionClosing() {
		linksets.clear();
		callers.clear();
		randomSubreddits.remove(CURRENT_OWNER);
		DBManager.deleteSessionLinksets();
		Log.i(TAG, "clearing session linksets");
	}

	private static String getOwnerCode(LinksetKey key){
		return (key.owner == null) ? CURRENT_OWNER : key.owner;
	}

	public static synchronized RedditId getResolvedRedditId(LinksetKey key) {
		if (!key.redditId.isRandom()) {
			return key.redditId;
		}
		
		String subreddit = randomSubreddits.get(getOwnerCode(key));
		if (subreddit == null) {
			return key.redditId;
		}
		
		return new RedditId(subreddit, false);
	}

	public static synchronized void fetchFilteredLinks(Object caller, LinksetKey key, List<Object> filtered) {
		filtered.clear();

		Linkset linkset = openLinkset(caller, key);

		boolean dontFilterNSFW = Preferences.getShowNSFWPosts();
		boolean dontFilterRead = !Preferences.getAutohide();
		String[] blacklistedDomains = Preferences.getDomainBlacklist();
		String[] blacklistedKeywords = Preferences.getKeywordBlacklist();
		String[] blacklistedFlairs = Preferences.getLinkFlairBlacklist();
		String[] blacklistedAuthors = Preferences.getAuthorsBlacklist();
		String[] excludeSubreddits = (key.redditId.toString().equalsIgnoreCase("all") || key.redditId.toString().equalsIgnoreCase("popular")) ? 
				SubredditManager.getExcludedSubreddits() : null;

		Activity activity = (caller instanceof Activity) ? (Activity)caller : null;

		for (Link link : linkset.list) {
			if (!dontFilterNSFW && link.over_18) continue;
			if (!dontFilterRead && shouldHideRead(link.id, activity)) continue;
			if (link.hidden != null && link.hidden) continue;
			if (containsSubstr(link.domain, blacklistedDomains)) continue;
			if (containsSubstr(link.title, blacklistedKeywords)) continue;
			if (containsSubstr(link.subreddit, excludeSubreddits)) continue;
			if (containsSubstr(link.author, blacklistedAuthors)) continue;
			if (containsSubstr(link.link_flair_text, blacklistedFlairs)) continue;
			
			filtered.add(link);
		}
	}

	public static synchronized void loadLinkset(Context context, Object caller, LinksetKey key, int loadPlan, Tasks.OnCompleteListener<LinksetResult> listener) {
		loadLinkset(context, caller, key, loadPlan, 0, listener);
	}

	public static synchronized void loadLinkset(Context context, Object caller, LinksetKey key, int loadPlan, long expiresIn, Tasks.OnCompleteListener<LinksetResult> listener) {
		Linkset linkset = openLinkset(caller, key);
		boolean more = (linkset.after != null);

		if (loadPlan == LOAD_INIT && linkset.list.size() > 0) {
			LinksetResult result = new LinksetResult();
			result.items = new ArrayList<>();
			result.more = more;
			fetchFilteredLinks(caller, key, result.items);
			if (result.items.size() > 0) {
				listener.onComplete(result);
				return;
			} else if (linkset.attempt < 3) { // 3 retries max
				linkset.attempt++; // increase counter
				loadPlan = LOAD_AFTER;
			} else {
				Log.w(TAG, "filterout on " + linkset.list.size() + ", stopping load");
				result.more = false; // pretending there's no more so that we stop trying to load
				listener.onComplete(result);
				return;
			}
		}
		
		RedditId rid = getResolvedRedditId(key);
		String subredditName = rid.getName();
		String owner = rid.getOwner();
		String after = (loadPlan == LOAD_AFTER && linkset != null) ? linkset.after : null;
		
		LinksetManager.OnLoadCompleteListener ocl = new LinksetManager.OnLoadCompleteListener(caller, key, loadPlan, expiresIn, listener);
		
		if (!TextUtils.isEmpty(key.query)) {
			String subscription = (key.redditId != null && !key.redditId.getTitle().equals(RedditId.FRONTPAGE)) ? key.redditId.getTitle() : null;
			String query = key.query;
			String sort = key.sort;
			String time = key.sortTime;
			RedditApi.getSearch(context, subscription, sort, time, query, null, after, 0, ocl);
		} else if ("saved".equalsIgnoreCase(key.sort)) {
			String username = SessionManager.getUsername();
			String where = "saved";
			String sort = null;
			int limit = 0;
			RedditApi.getUserListing(context, username, where, sort, after, limit, null, ocl);
		} else if (key.redditId.isMulti()) {
			String sort = key.sort;
			String time = key.sortTime;
			int limit = 0;
			RedditApi.getMulti(context, owner, subredditName, sort, time, null, after, limit, ocl);
		} else {
			String sort = key.sort;
			String time = key.sortTime;
			int limit = 0;
			RedditApi.getSubreddit(context, subredditName, sort, time, null, after, limit, ocl);
		}
	}

	private static synchronized boolean addToLinkset(LinksetKey key, Listing listing, int loadPlan, long expiresIn) {
		Linkset linkset = linksets.get(key);
		if (linkset == null) {
			return false;
		}
		
		List<Link> loaded = listing.getChildren(Link.class);
		linkset.after = listing.getAfter();

		RedditId rid = getResolvedRedditId(key);
		if (rid.isRandom() && loaded.size() > 0) {
			randomSubreddits.put(getOwnerCode(key), loaded.get(0).subreddit);
		}
		
		if (loadPlan == LOAD_REPLACE) {
			linkset.list.clear();
		}

		List<Link> added = new ArrayList<>();
		for (Link link : loaded) {
			if (getLinkIndex(linkset, link.id) == -1) {
				added.add(link);
			}
		}

		linkset.list.addAll(added);
		
		if (linkset.rowId > 0) {
			DBManager.updateLinkset(linkset, added, loadPlan == LOAD_REPLACE);
		} else if (expiresIn > 0) {
			long expires = System.currentTimeMillis() + expiresIn;
			DBManager.insertLinkset(key, linkset, expires);
		}
		
		return linkset.after != null;
	}

	private static boolean containsSubstr(String text, String[] strings) {
		if (strings == null) {
			return false;
		}
		
		for (String s : strings) {
			if (s.length() > 0 && StringUtils.containsIgnoreCase(text, s)) {
				return true;
			}
		}
		
		return false;
	}

	private static int getLinkIndex(Linkset linkset, String id) {
		for (int i = linkset.list.size() - 1; i >= 0; i--) {
			if (linkset.list.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}
	
	public static synchronized void update(Link link) {
		for (Linkset linkset : linksets.values()) {
			int i = getLinkIndex(linkset, link.id);
			if (i >= 0) {
				linkset.list.remove(i);
				linkset.list.add(i, link);
			}
		}
		
		DBManager.updateLink(link);
	}
	
	public static synchronized Link getLink(Link fallback) {
		// try to find this link in linksets, or return fallback
		for (Linkset linkset : linksets.values()) {
			int i = getLinkIndex(linkset, fallback.id);
			if (i >= 0) {
				return linkset.list.get(i);
			}
		}
		
		return fallback;
	}

	public static synchronized void remove(Link link) {
		for (Linkset linkset : linksets.values()) {
			int i = getLinkIndex(linkset, link.id);
			if (i >= 0) {
				linkset.list.remove(i);
			}
		}
		
		DBManager.deleteLink(link.id);
	}

	public static class LinksetResult  {
		public boolean more;
		public List<Object> items;
	}

	protected static class Linkset {
		public List<Link> list = new ArrayList<>();
		public String after;
		public long rowId;
		public int attempt;
	}

	public static void setSaved(Activity context, Link link, boolean value) {
		link.saved = value;
		update(link);
		
		if (value) {
			RedditApi.save(context, link.name);
		} else {
			RedditApi.unsave(context, link.name);
		}
	}

	public static void setHidden(Activity context, Link link, boolean value) {
		link.hidden = value;
		update(link);
		
		if (value) {
			RedditApi.hide(context, link.name);
		} else {
			RedditApi.unhide(context, link.name);
		}
	}

	public static void upvote(Activity context, Link link) {
		int dup = (link.likes == null) ? 1 : !link.likes ? 2 : link.likes ? -1 : 0;

		link.likes = (dup > 0) ? true : null;
		link.ups += dup;
		link.score += dup;
		update(link);
		
		RedditApi.vote(context, dup > 0 ? 1 : 0, link.name);
	}

	public static void downvote(Activity context, Link link) {
		int dup = (link.likes == null) ? -1 : link.likes ? -2 : 1;
		
		link.likes = (dup < 0) ? false : null;
		link.ups += dup;
		link.score += dup;
		update(link);
		
		RedditApi.vote(context, dup >= 0 ? 0 : -1, link.name);
	}

	public static void approve(Activity context, Link link) {
		link.approved_by = SessionManager.getUsername();
		update(link);
		
		RedditApi.approve(context, link.name);
	}
	
	public static void incGold(Link link, String id) {
			if (id.equals("gid_1"))
				link.redditGildings.silver++;
			else if (id.equals("gid_2"))
				link.redditGildings.gold++;
			else if (id.equals("gid_3"))
				link.redditGildings.platinum++;
			update(link);
	}

	public static boolean isPostRead(String linkId) {
		return DBManager.isPostRead(linkId);
	}

	public static void setPostRead(String linkId, Context context) {
		setHideRead(linkId, context);
		DBManager.setPostRead(linkId);
	}
	
	private static void setHideRead(String linkId, Context context) {
		if (context == null) return;
		if ((context instanceof MainActivity) && !Utils.showTabletDesign((Activity)context)) return;
		Set<String> linkIds = readers.get(context);

		if (linkIds == null) {
			linkIds = new HashSet<>();
			readers.put(context, linkIds);
		}
		
		linkIds.add(linkId);
	}
	
	private static boolean shouldHideRead(String linkId, Context context) {
		if (context != null) {
			Set<String> linkIds = readers.get(context);
			if (linkIds != null && linkIds.contains(linkId)) {
				return false;
			}
		}
		
		return isPostRead(linkId);
	}
	
	public static void resetHideRead(Context context) {
		readers.remove(context);
	}

	public static void visit(String linkId) {
		if (SessionManager.hasCurrent() && SessionManager.isGold()) {
			visited.add(linkId);
			Log.d(TAG, "recorded visit " + visited.size());
			
			if (visited.size() >= 20) {
				LinksetManager.flushVisited();
			}
		}
	}
	
	public static void flushVisited() {
		if (SessionManager.hasCurrent() && SessionManager.isGold()) {
			RedditApi.storeVisits(BaconReader.getApplication(), visited);
			visited.clear();
		}
	}

	public static String translateError(String s) {
		if (s == null)
			return null;

		if (s.startsWith("403 ")) // 403 Forbidden
			return "this subreddit is private";

		if (s.startsWith("404 ")) // 404 Not Found
			return "this subreddit does not exist or it has been banned";
		
		return s;
	}

	private static class OnLoadCompleteListener extends Tasks.OnCompleteListener<Listing> {

		private final Object caller;
		private final LinksetKey key;
		private final int loadPlan;
		private final long expiresIn;
		private final Tasks.OnCompleteListener<LinksetResult> listener;
		private boolean more = false;

		public OnLoadCompleteListener(Object caller, LinksetKey key, int loadPlan, long expiresIn, Tasks.OnCompleteListener<LinksetResult> listener) {
			this.caller = caller;
			this.key = key;
			this.loadPlan = loadPlan;
			this.expiresIn = expiresIn;
			this.listener = listener;
		}

		@Override
		public void processInBackground(Listing listing) {
			more = LinksetManager.addToLinkset(key, listing, loadPlan, expiresIn);
		}

		@Override
		public void onComplete(Listing listing) {
			LinksetResult result = new LinksetResult();
			result.items = new ArrayList<>();
			result.more = more;

			fetchFilteredLinks(caller, key, result.items);

			Linkset li = linksets.get(key);
			if (result.items.size() > 0 && li != null) {
				li.attempt = 0; // reset counter
			}

			listener.onComplete(result);
		}

		@Override
		public void onCancel(String message) {
			listener.onCancel(LinksetManager.translateError(message));
		}
	}

}
