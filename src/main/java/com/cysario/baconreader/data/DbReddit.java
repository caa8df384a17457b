/*
 * Holds one cached entry that is either a subreddit or a multireddit. isMulti checks whether multi
 * is set, and the accessors read the title, creation time, starred state and subscribed state from
 * whichever part applies. comparator orders entries, and fromSubreddit builds a subreddit entry
 * from an API Subreddit.
 */
package com.cysario.baconreader.data;

import com.cysario.baconreader.reddit.Subreddit;

import java.util.Comparator;
import java.util.List;

/** Local record of either a subreddit or a multireddit. */
public class DbReddit {
    
    /**
     * Row id, which fromSubreddit leaves unset.
     */
    protected long id;
    public DbSubreddit subreddit;
    public DbMulti multi;
    /**
     * Multireddit fields. An entry counts as a multi whenever this is set, even if subreddit is
     * set as well.
     */
    public static class DbMulti {
        public String name;
        public long created_utc;
        public boolean is_private;
        public List<String> subreddits;
        public boolean starred;
    }
    public static class DbSubreddit {
        public String name;
        public String display_name;
        public long created_utc;
        public int subscribers;
        public boolean subscribed;
        public boolean moderated;
        public boolean excluded;
        public boolean starred;
    }
    
    
    public boolean isMulti() {
        return multi != null;
    }
    
    public String getTitle() {
        // Multis get a ~ prefix, so a multi named funny gives ~funny.
        return isMulti()? "~" + multi.name: subreddit.display_name;
    }
    
    public long getCreatedUtc() {
        return isMulti()? multi.created_utc: subreddit.created_utc;
    }
    
    public boolean getStarred() {
        return isMulti()? multi.starred: subreddit.starred;
    }
    
    public void setStarred(boolean value) {
        if (isMulti()) multi.starred = value;        
        else subreddit.starred = value;
    }
    
    public boolean getSubscribed() {
        // Multis always count as subscribed.
        return isMulti()? true: subreddit.subscribed;
    }
    
    /**
     * Gives order to db reddits, starred first, then sorted by title
     */
    public static Comparator<DbReddit> comparator() {
        // Starred entries come before unstarred ones. Within each group, titles compare ignoring
        // case, using multi names without the ~ prefix, so multi fun sorts before subreddit Games.
        // A null title on either side makes the pair compare as equal.
        Comparator<DbReddit> comparator = new Comparator<DbReddit>() {
            @Override
            public int compare(DbReddit s0, DbReddit s1) {
                // primary sort by starred before title
                if (s0.getStarred() && !s1.getStarred()) return -1;
                else if (!s0.getStarred() && s1.getStarred()) return 1;
            
                // otherwise just do a simple alphabetical sort
                String title0 = s0.isMulti()? s0.multi.name: s0.subreddit.display_name;
                String title1 = s1.isMulti()? s1.multi.name: s1.subreddit.display_name;
                return (title0 != null && title1 != null)? title0.compareToIgnoreCase(title1): 0;
            }  
        };
        return comparator;
    }
    
    /**
     * Copies name, display name, subscribers and creation time. The subscribed, moderated,
     * excluded and starred flags stay false and multi stays null, so the result is a subreddit
     * entry.
     */
    public static DbReddit fromSubreddit(Subreddit subreddit) {
        DbReddit dbReddit = new DbReddit();
        dbReddit.subreddit = new DbSubreddit();
        dbReddit.subreddit.name = subreddit.name;
        dbReddit.subreddit.display_name = subreddit.display_name;
        dbReddit.subreddit.subscribers = subreddit.subscribers;
        dbReddit.subreddit.created_utc = subreddit.created_utc;
        return dbReddit;
    }
}
