/*
 * Keeps the user's subreddit and multireddit lists in step with the server, and answers moderator
 * and exclusion questions for the current account. reloadFeedsIfNeeded acts only after
 * onEnteredForeground or onSessionClosing has set feedReloadNeeded. With a session, it pages
 * through the subscribed subreddits, stores them, then fetches multireddits. Without a session or
 * without subscriptions, it fetches the default subreddit list and, if logged in, subscribes to
 * each default. Both paths clear the flag at the end and call the listener's onComplete unless the
 * activity is finishing. Moderated and excluded names are cached per username and rebuilt from
 * DBManager once dropped.
 */
package com.cysario.baconreader.data;

import android.app.Activity;
import android.content.Context;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.connectivity.Tasks.OnCompleteListener;
import com.cysario.baconreader.connectivity.Tasks.Task;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Subreddit;
import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class SubredditManager {
    public static final int SUBSCRIBED = 0;
    public static final int CUSTOM = 1;
    public static final int POPULAR = 2;
    public static final int SEARCH = 3;
    public static final int MULTI = 5;
    public static final int EXCLUDED = 6;
    public static final int UNCATEGORIZED = 7;
    
    /**
     * Starts false, so nothing reloads until onEnteredForeground or onSessionClosing sets it. It
     * is cleared only when a reload finishes.
     */
    private static boolean feedReloadNeeded;
    /**
     * Moderated subreddit names per account, built lazily by isSubredditModerated and dropped
     * after subscriptions are stored.
     */
    private static Map<String, HashSet<String>> moderated; // keyed by username
    /**
     * Excluded subreddit names per account, built lazily by getExcludedSubreddits and dropped by
     * setSubredditExcluded.
     */
    private static Map<String, String[]> excluded; // keyed by username
    /**
     * Default subreddits fetched from the server, guarded by synchronizing on the list. Empty
     * until a fetch has been parsed.
     */
    private static ArrayList<Subreddit> defaults;
    
    static {
        moderated = Collections.synchronizedMap(new HashMap<String, HashSet<String>>());
        excluded = Collections.synchronizedMap(new HashMap<String, String[]>());
        defaults = new ArrayList<Subreddit>();
    }
    
    /**
     * An invalid name fails through listener.onCancel without sending a request. On success, the
     * returned multi is stored in the database before the caller's own processInBackground runs.
     */
    public static void postMulti(String multiName, boolean isPublic, List<String> subs, Context cxt, boolean isBatch, final Tasks.OnCompleteListener<LabeledMulti> listener) {
        if (!Utils.isValidSubredditName(multiName)) {
            listener.onCancel("Bad multi name");
            return;
        }
        RedditApi.postMulti(cxt, multiName, isPublic, subs, isBatch, new Tasks.NestedListener<LabeledMulti>(listener) {
			@Override
			public void processInBackground(LabeledMulti data) {
				DBManager.putMulti(data);
				listener.processInBackground(data);
			}
        });
    }
    
    /**
     * Deletes on the server first, and removes the local row only in the success callback.
     */
    public static void deleteMulti(Context context, final DbReddit dr, final Tasks.OnCompleteListener<Void> listener) {
        RedditApi.deleteMulti(context, dr.multi.name, new Tasks.NestedListener<Void>(listener) {
			@Override
			public void processInBackground(Void data) {
				DBManager.deleteDbReddit(dr);
				listener.processInBackground(data);
			}
        });
    }
    
    public static void onEnteredForeground() {
        feedReloadNeeded = true;
    }

    public static void onSessionClosing() {
        feedReloadNeeded = true;
    }

    /**
     * Reloads the user's feeds if needed. It chooses automatically between the user's
     * subscriptions and defaults. Defaults are retrieved from the server, and defaults are
     * subscribed on reddit if there is a session.
     */
    public static void reloadFeedsIfNeeded(final Activity activity, final OnCompleteListener<Void> listener) {
        // Returns without calling the listener when no reload is pending.
        if (!feedReloadNeeded)
            return;
        if (SessionManager.hasCurrent()) {
            getSubredditsSubscribed(activity, listener);
        } else {
            resolveDefaults(activity, listener);
        }
    }
    
    private static void getSubredditsSubscribed(final Activity activity, final OnCompleteListener<Void> listener) {
        // Shared by all pages: each page's children are appended until the server returns no after
        // cursor.
        final ArrayList<Subreddit> list = new ArrayList<Subreddit>();
        RedditApi.getSubredditsMine(activity, null, null, 0, new OnCompleteListener<Listing>(true) {
            // Paging cursor written in processInBackground and read in onComplete. volatile makes
            // the write visible even if the two run on different threads.
            private volatile String after;
            
            @Override
            public void processInBackground(Listing listing) {
                list.addAll(listing.getChildren(Subreddit.class));
                after = listing.getAfter();
                // Only the last page stores the full list, and it then drops the moderated cache
                // so the next isSubredditModerated call reads the database again.
                if (after == null) {
                    if (list.size() > 0)
                        DBManager.putSubscribedSubreddits(list);
                    String username = SessionManager.getUsername();
                    if (username != null)
                        moderated.remove(username);
                }
            }
            
            @Override
            public void onComplete(Listing data) {
                // Requests the next page with this same listener, so list and after carry over.
                // With no subscriptions at all it falls back to defaults, and otherwise loads
                // multis next. For example, pages of 100 and 20 subreddits leave 120 in list
                // before getMultiMine.
                if (after != null)
                    RedditApi.getSubredditsMine(activity, null, after, 0, this);
                else if (list.size() == 0)
                    resolveDefaults(activity, listener); // user has no subscriptions
                else
                    getMultiMine(activity, listener);
            }
            
            @Override
            public void onCancel(String error) {
                if (!activity.isFinishing())
                    listener.onCancel(error);
            }
        });
    }

    private static void getMultiMine(final Activity context, final OnCompleteListener<Void> listener) {
        RedditApi.getMultiMine(context, new OnCompleteListener<List<LabeledMulti>>(true) {
            @Override
            public void processInBackground(List<LabeledMulti> data) {
                DBManager.putMultis(data);
            }

            @Override
            public void onComplete(List<LabeledMulti> data) {
                // The flag is cleared even if the activity is finishing, so the next
                // reloadFeedsIfNeeded call does not repeat the work.
                feedReloadNeeded = false;
                if (!context.isFinishing()) {
                    listener.onComplete(null); 
                }
            }

            @Override
            public void onCancel(String error) {
                if (!context.isFinishing()) {
                    listener.onCancel(error);
                }
            }
        });
    }
    
    /**
     * The local flag is updated only in the success callback, after the server accepts the change.
     */
    public static void changeSubscribed(Context context, final DbReddit template, final boolean subscribed, final OnCompleteListener<Void> listener) {
        RedditApi.setSubscribed(context, template.subreddit.name, subscribed, new Tasks.NestedListener<Void>(listener) {
            @Override
            public void processInBackground(Void data) {
                DBManager.updateDbSubredditFlag(template, 1, subscribed);
                listener.processInBackground(data);
            }
        });
    }
    
    /**
     * Returns display names copied under the lock. The list is empty until resolveDefaults has
     * loaded defaults.
     */
    public static List<String> getDefaultSubreddits() {
        List<String> list = new ArrayList<String>();
        synchronized(defaults) {
            for (Subreddit subreddit : defaults) {
                list.add(subreddit.display_name);
            }
            return list;
        }
    }
    
    /**
     * Fetches the default subreddits if not yet known, then completes with
     * completeSubscribeDefaults.
     */
    private static void resolveDefaults(final Activity activity, final OnCompleteListener<Void> listener) {
        boolean hasSubreddits;
        synchronized(defaults) {
            // Once defaults are loaded, later calls skip the network and go straight to
            // completeSubscribeDefaults.
            hasSubreddits = defaults.size() > 0;
        }
        if (hasSubreddits) {
            completeSubscribeDefaults(activity, listener);
            return;
        }
        
        OnCompleteListener<String> onCompleteListener = new OnCompleteListener<String>(true) {
            @SuppressWarnings("unchecked")
            @Override
            public void processInBackground(String json) {
                // Expected shape: app, then top_level_categories, whose first entry holds a
                // subreddits list of objects with name and display_name. Any other shape throws an
                // IOException, which is caught below.
                try {
                    Map<String, Object> map = JacksonMapper.parseJson(json, new TypeReference<HashMap<String, Object>>(){});
                    Object obj = map.get("app");
                    if (obj == null || !(obj instanceof Map<?, ?>))
                        throw new IOException("Unexpected response");
                    map = (Map<String, Object>) obj;
                    obj = map.get("top_level_categories");
                    if (obj == null || !(obj instanceof List<?>) || ((List<?>)obj).size() == 0)
                        throw new IOException("Unexpected response");
                    obj = ((List<?>)obj).get(0);
                    if (obj == null || !(obj instanceof Map<?, ?>))
                        throw new IOException("Unexpected response");
                    map = (Map<String, Object>) obj;
                    obj = map.get("subreddits");
                    if (obj == null || !(obj instanceof List<?>))
                        throw new IOException("Unexpected response");
                    // Clearing first makes a repeated fetch replace the list instead of appending
                    // to it.
                    synchronized(defaults) {
                        defaults.clear();
                        for (Object o : (List<?>) obj) {
                            Map<String, Object> smap = (Map<String, Object>) o;
                            Subreddit subreddit = new Subreddit();
                            subreddit.name = (String) smap.get("name");
                            subreddit.display_name = (String) smap.get("display_name");
                            defaults.add(subreddit);
                        }
                    }
                } catch (IOException e) {
                    // silent fail
                }
            }
            
            @Override
            public void onComplete(String data) {
                // Parse errors are swallowed above, so defaults may still be empty when this runs.
                completeSubscribeDefaults(activity, listener);
            }
            
            @Override
            public void onCancel(String error) {
                if (!activity.isFinishing())
                    listener.onCancel(error);
            }
        };
        Task<String> task = new Task<String>(activity, onCompleteListener) {
            @Override
            public String runTask() throws IOException {
                RestClient client = new RestClient();
                int statusCode = client.execute(activity, RequestMethod.GET, "https://defaults.example/explore-api/def_subs.json", null, null);
                // Any status outside 200 to 299 is turned into an IOException carrying the code
                // and response message.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException("HTTP " + statusCode + " " + client.getResponseMessage());
                }
                return client.getResponse();
            }
        };
        Tasks.inst().add(task);
    }
    
    /**
     * Marks the feeds as reloaded and, if there is a session, stores and subscribes
     * the default subreddits.
     */
    private static void completeSubscribeDefaults(Activity activity, OnCompleteListener<Void> listener) {
        // The flag is cleared with or without a session, so a logged-out user does not refetch
        // defaults until the next foreground or session change.
        feedReloadNeeded = false;
        if (SessionManager.hasCurrent()) {
            synchronized(defaults) {
                if (defaults.size() > 0)
                    DBManager.putSubscribedSubreddits(defaults);
                // Each default gets its own subscribe request with a null listener, and nothing
                // here waits for those results.
                for (Subreddit s : defaults) {
                    RedditApi.setSubscribed(activity, s.name, true, null);
                }
            }
        }
        if (!activity.isFinishing()) {
            listener.onComplete(null); 
        }
    }
    
    /**
     * Returns false without a session. The per-user set is built once from database rows marked as
     * moderated. When the database has no rows, nothing is cached and the next call queries again.
     */
    public static boolean isSubredditModerated(String subredditName) {
        String username = SessionManager.getUsername();
        if (username == null) {
            return false;
        }
        HashSet<String> set = moderated.get(username);
        if (set == null) {
            List<DbReddit> list = DBManager.fetchDbReddits(true, false, false);
            if (list == null || list.size() == 0) {
                return false;
            }
            set = new HashSet<String>();
            for (DbReddit dr : list) {
                if (dr.subreddit.moderated) {
                    set.add(dr.subreddit.display_name);
                }
            }
            moderated.put(username, set);
        }
        return Utils.containsCaseInsensitive(set, subredditName);
    }

    /**
     * Returns null without a session. Otherwise it returns the cached array, which may be empty
     * and stays cached until setSubredditExcluded drops it.
     */
    public static String[] getExcludedSubreddits() {
        String username = SessionManager.getUsername();
        if (username == null) {
            return null;
        }
        String[] array = excluded.get(username);
        if (array == null) {
            List<String> list = new ArrayList<String>();
            List<DbReddit> dbset = DBManager.fetchExcludedDbSubreddits();
            for (DbReddit r : dbset) {
                list.add(r.subreddit.display_name);
            }
            array = list.toArray(new String[list.size()]);
            excluded.put(username, array);
        }
        return array;
    }

    /**
     * The database is updated even without a session. Only the cached array depends on the
     * username, and dropping it makes the next getExcludedSubreddits read the new state.
     */
    public static void setSubredditExcluded(DbReddit dr, boolean b) {
        DBManager.updateDbSubredditFlag(dr, 3, b);
        String username = SessionManager.getUsername();
        if (username == null) {
            return;
        }
        excluded.remove(username);
    }
}
