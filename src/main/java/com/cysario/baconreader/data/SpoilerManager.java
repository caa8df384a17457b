/*
 * Finds the spoiler styles each subreddit's stylesheet defines, caching them in memory and through
 * DBManager. getSpoilers answers from the memory cache or the database. When neither has an entry,
 * resolve fetches the subreddit's stylesheet, parses it with RedditCssParser and then notifies the
 * waiting listeners. Concurrent resolve calls for the same subreddit share one fetch through the
 * queue map. Cache keys are lowercased names, and some subreddits are preloaded in the static
 * block.
 */
package com.cysario.baconreader.data;

import android.app.Activity;
import android.util.Log;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.connectivity.Tasks.OnCompleteListener;
import com.cysario.baconreader.parser.RedditCssParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpoilerManager {
    private static final boolean DEBUG = true;
    private static final String TAG = SpoilerManager.class.getSimpleName();
    
    /**
     * Maps a lowercase subreddit name to its spoiler list. EMPTY and FAILED are stored as markers
     * and told apart by identity, not content.
     */
    private static Map<String, List<Spoiler>> cache = Collections.synchronizedMap(new HashMap<String, List<Spoiler>>());
    /**
     * Listeners waiting for a fetch in progress, keyed by lowercase name and guarded by
     * synchronizing on the map. A key being present means a fetch has been started.
     */
    private static Map<String, List<SpoilerManagerListener>> queue = new HashMap<String, List<SpoilerManagerListener>>();
    
    /**
     * Marks a subreddit with nothing in the database, so getSpoilers returns null without querying
     * again.
     */
    private static final List<Spoiler> EMPTY = new ArrayList<Spoiler>();
    /**
     * Marks a failed fetch. Unlike EMPTY, it comes back from getSpoilers as a non-null list, so
     * resolve treats it as a memory hit and does not fetch again.
     */
    private static final List<Spoiler> FAILED = new ArrayList<Spoiler>();

    static {
        // initialize cache with well-known spoilers
        List<String[]> hardcodedSpoilers = new ArrayList<String[]>();
        // Each array holds a subreddit name followed by spoiler strings in the form
        // Spoiler.valueOf reads.
        hardcodedSpoilers.add(new String[]{"askreddit", "1/spoiler", "1#spoiler", "1/s", "1#s"});
        hardcodedSpoilers.add(new String[]{"dragonage", "2#s", "1#s"});
        hardcodedSpoilers.add(new String[]{"bloodstained", "1#s"});
        hardcodedSpoilers.add(new String[]{"theexpanse", "2/s", "2/spoiler", "2/Spoiler"});
        hardcodedSpoilers.add(new String[]{"swordorsheath", "2#s", "1#s"});
        hardcodedSpoilers.add(new String[]{"ddlc", "2/s"});
        hardcodedSpoilers.add(new String[]{"shingekinokyojin", "2#s"});
        String[] animeLikes = new String[] {"anime", "animebazaar", "animecirclejerk", "AnimeDeals", "Animedubs",
                "animefigures", "animehaiku", "animenews", "animenocontext", "animeworldproblems", "trueanime",
                "animesuggest", "postyourmal", "gunpla", "japanesemusic", "mangaswap", "otaku", "seiyuu",
                "visualnovels", "berserk", "evangelion", "gundam", "TheOtherSideOfTheWell", "TWGOK",
                "toarumajutsunoindex", "TheLastAirbender", "riddles"};
        for (int i=0; i < animeLikes.length; i++) {
            hardcodedSpoilers.add(new String[]{animeLikes[i], "2/s", "2/s", "2/S", "1/spoiler", "1/Spoiler"});
        }
        // [1] to end
        for (int i=0; i < hardcodedSpoilers.size(); i++) {
            String[] array = hardcodedSpoilers.get(i);
            String subreddit = hardcodedSpoilers.get(i)[0];
            List<Spoiler> spoilers = new ArrayList<Spoiler>();
            for (int j=1; j < array.length; j++) {
                spoilers.add(Spoiler.valueOf(array[j]));
            }
            // Lowercasing the key lets mixed-case entries such as "AnimeDeals" match the
            // lowercased lookups in getSpoilers.
            cache.put(subreddit.toLowerCase(), spoilers);
        }
    }
    
    /**
     * Returns null both for a null name and when neither memory nor the database has an entry. The
     * database result, or EMPTY, is cached, so the database is read at most once per name.
     */
    public static List<Spoiler> getSpoilers(String subreddit) {
        if (subreddit == null)
            return null;

        subreddit = subreddit.toLowerCase();
        List<Spoiler> spoilers = cache.get(subreddit);
        if (spoilers == EMPTY) {
            return null;
        } else if (spoilers == null) {
            spoilers = DBManager.getSpoilers(subreddit);
            cache.put(subreddit, spoilers != null ? spoilers : EMPTY);
        }
        return spoilers;
    }
    
    public static void resolve(Activity context, String subreddit, SpoilerManagerListener listener) {
        if (subreddit == null) {
            // A null name becomes an empty string so it can still be lowercased and used as a key.
            subreddit = "";
        }
        String subredditLC = subreddit.toLowerCase();

        // from memory?
        List<Spoiler> spoilers = getSpoilers(subreddit);
        if (spoilers != null) {
            Log.d(TAG, "memory hit for " + subreddit);
            // A memory hit reports success at once, without calling onQueued and without the
            // activity check applied to queued listeners.
            listener.onResolved(null);
            return;
        }
        
        // The activity is kept so reportToQueue can skip listeners whose screen is finishing.
        listener.activity = context;
        listener.onQueued();
        
        // queue the listener
        synchronized(queue) {
            List<SpoilerManagerListener> list = queue.get(subredditLC);
            // An existing list means another call already started the fetch, so this listener only
            // waits for that result.
            if (list != null) {
                list.add(listener);
                if (DEBUG) Log.d(TAG, "queued " + subreddit + ", already loading");
                return;
            }
            list = new ArrayList<SpoilerManagerListener>();
            list.add(listener);
            queue.put(subredditLC, list);
            if (DEBUG) Log.d(TAG, "queued " + subreddit + ", will load");
        }
        
        // define the onComplete listener, which reports the result to the queued listeners
        OnCompleteListener<String> onCompleteListener = new OnCompleteListener<String>(true) {
            @Override
            public void processInBackground(String data) {
                RedditCssParser parser = new RedditCssParser(data);
                List<Spoiler> spoilers = parser.getSpoilers();
                // Caching under the lowercase key is what lets getSpoilers find the result once
                // the queued listeners are told.
                cache.put(subredditLC, spoilers);
                DBManager.putSpoilers(subredditLC, spoilers);
                if (DEBUG) {
                    String desc = "";
                    for (Spoiler s : spoilers) {
                        desc += desc.length() == 0 ? "" : ", ";
                        desc += s.toString();
                    }
                    Log.d(TAG, "loaded " + spoilers.size() + " spoilers for " + subredditLC + ": " + desc);
                }
            }
            
            @Override
            public void onComplete(String data) {
                // A null error tells every queued listener that the fetch succeeded.
                reportToQueue(subredditLC, null);
            }
            
            @Override
            public void onCancel(String error) {
                // even on cancel, we don't want to re-fetch it on every call to resolve
                cache.put(subredditLC, FAILED);
                
                // persist to the database only on "HTTP 403" (private subreddits)
                if (error != null && error.startsWith("HTTP 403"))
                    DBManager.putSpoilers(subredditLC, FAILED);

                reportToQueue(subredditLC, error);
            }

        };
        
        // Enqueue the task to get the CSS
        final String url = "http://reddit.com/r/" + subreddit + "/stylesheet.json";
        // The URL keeps the name's original case, while the cache and queue use the lowercase
        // form.
        Tasks.Task<String> task = new Tasks.Task<String>(context, onCompleteListener) {
            @Override
            public String runTask() throws IOException {
                RestClient client = new RestClient();
                int statusCode = client.execute(context, RequestMethod.GET, url, null, null);
                // Any status outside 200 to 299 becomes an IOException whose message is "HTTP "
                // plus the code, which is the form onCancel checks for 403.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException("HTTP " + statusCode + " " + client.getResponseMessage());
                }
                return client.getResponse();
            }
        };
        Tasks.inst().add(task);
    }
    
    /**
     * Takes the whole waiting list out under the lock before notifying. A resolve arriving
     * afterwards finds no queue entry and, with the cache filled, gets a memory hit.
     */
    private static void reportToQueue(String subreddit, String error) {
        List<SpoilerManagerListener> list;
        synchronized(queue) {
            list = queue.remove(subreddit);
        }
        for (SpoilerManagerListener listener : list) {
            if (listener.activity != null && !listener.activity.isFinishing())
                listener.onResolved(error);
        }
    }
    
    /**
     * Callers subclass this. onQueued is an optional hook for when the listener must wait for a
     * fetch, and onResolved receives null on success or the error text.
     */
    public static abstract class SpoilerManagerListener {
        private Activity activity;
        
        public void onQueued() {
            
        }
        
        public abstract void onResolved(String error);
    }
}
