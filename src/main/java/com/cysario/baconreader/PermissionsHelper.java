/*
 * Static store of the flair permission state. The status is saved in Preferences under a key that
 * includes the current user's id, and cached in PERM_STATUS_FLAIR. refresh reloads the cache, and
 * setPermStatus writes a new status and then refreshes. A separate list of subreddits where flair
 * was denied lives only in memory.
 */
package com.cysario.baconreader;

import com.cysario.baconreader.data.SessionManager;

import java.util.ArrayList;

public class PermissionsHelper {
    private static String KEY_FLAIR = "KEY_FLAIR";

    /**
     * Updated only while a session exists, so with no session it keeps its last value.
     */
    public static PermStatus PERM_STATUS_FLAIR= PermStatus.NEVER_ASKED;
    private static ArrayList<String> subredditsUserFlairDenied = new ArrayList<String>();

    static {
        //prefs per user to ensure multiple logins use correct permission
        if (SessionManager.hasCurrent()) {
            // The key is set when the class loads. refresh() and writes recompute it for the current user.
            KEY_FLAIR = "STATUS_PERM_FLAIR_FOR_" + SessionManager.getUserId();
        }
        refresh();
    }


    public static synchronized void refresh() {
        refreshFlair();
    }

    private static void refreshFlair() {
        if (SessionManager.hasCurrent()) {
            String if_flair = Preferences.getString(flairKey(), null);
            if (if_flair == null) if_flair = PermStatus.NEVER_ASKED.name();
            // An absent entry counts as NEVER_ASKED; valueOf throws IllegalArgumentException for a
            // stored string that is not an enum name.
            PERM_STATUS_FLAIR = PermStatus.valueOf(if_flair);
        }
    }

    public static PermStatus hasPermStatus(String codePerm) {
        // Only "flair", in any case, is known; every other code returns null.
        if (codePerm.equalsIgnoreCase("flair")) return PERM_STATUS_FLAIR;
        return null;
    }

    private static String getKey(String codePerm) {
        if (codePerm.equalsIgnoreCase("flair")) return flairKey();
        return null;
    }

    private static String flairKey() {
        // Recomputed on each call, so a change of user switches keys. For example, user id 42
        // gives STATUS_PERM_FLAIR_FOR_42, and no session gives KEY_FLAIR.
        KEY_FLAIR = SessionManager.hasCurrent()
                ? "STATUS_PERM_FLAIR_FOR_" + SessionManager.getUserId() : "KEY_FLAIR";
        return KEY_FLAIR;
    }


    public static void addSubredditToFlairDenied(String name) {
        subredditsUserFlairDenied.add(name);
    }

    public static boolean isSubredditFlairDenied(String subreddit) {
        // Exact, case-sensitive match; the list is not deduplicated and is not persisted.
        return subredditsUserFlairDenied.contains(subreddit);
    }


    public static void setPermStatus(String codePerm, boolean granted) {
        PermStatus permStatus = (granted) ? PermStatus.GRANTED : PermStatus.DENIED;
        Preferences.putString(getKey(codePerm), permStatus.name());
        refresh();
    }


    public enum PermStatus {
        NEVER_ASKED,//not asked yet
        GRANTED,//user said yes
        DENIED//user said no
    }


}
