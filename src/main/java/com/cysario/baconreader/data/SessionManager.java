/*
 * Keeps the stored account sessions and tracks the active one, using static state shared by the
 * whole process. The static block loads sessions from DBManager. It then reactivates the session
 * whose name matches the username saved in Preferences and that still has a refresh token.
 * createSession and updateSession write token data back through DBManager. Switching accounts runs
 * the closing hooks of the old account before the new one becomes current and the creation hooks
 * run. Most public methods are synchronized on the class.
 */
package com.cysario.baconreader.data;

import android.content.Context;
import android.util.Log;

import com.cysario.baconreader.PermissionsHelper;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.reddit.User;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    @SuppressWarnings("unused")
    private static final boolean DEBUG = true;
    private static final String TAG = SessionManager.class.getSimpleName();
    
    /**
     * All known accounts, logged in or not. Entries stay after logoutAll and leave the list only
     * through removeSession.
     */
    private static List<Session> sessions;
    /**
     * The active account, or null when browsing without a login. onSessionClosing relies on it
     * still being set while its hooks run.
     */
    private static Session current;
    
    static {
        // DBManager may return null, which is replaced by an empty list so later loops never need
        // a null check.
        sessions = DBManager.getSessions();
        if (sessions == null) {
            sessions = new ArrayList<Session>();
        }
        String username = Preferences.getUsername();
        if (username != null) {
	        // Name matching here is case-sensitive, unlike getSession. A session without a refresh
	        // token is skipped, and if several match, the last one in the list wins.
	        for (Session s : sessions) {
	            if (s.name.equals(username) && s.refreshToken != null) {
	                current = s;
	            }
	        }
        }

        // Startup logs exactly one analytics event: the over-18 state of the restored account, or
        // the logged-out event.
        if (current != null) {
            onSessionReady(current);
        } else {
        	onSessionNotReady();
        }
    }

    /**
     * Returns a new list, so callers may change it without touching the stored sessions.
     */
    public static synchronized List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (Session s : sessions) {
            names.add(s.name);
        }
        return names;
    }
    
    /**
     * Matches names ignoring case. A null username matches nothing because equalsIgnoreCase(null)
     * is false, so the result is null.
     */
    public static Session getSession(String username) {
    	for (Session s : sessions) {
            if (s.name.equalsIgnoreCase(username)) {
            	return s;
            }
        }
    	return null;
    }
    
    public synchronized static void createSession(Context context, String accessToken, long expiresIn, String refreshToken, User me) {
    	
        // Reusing an existing entry keeps one session per account name when the same account logs
        // in again.
        Session session = getSession(me.name);
        if (session == null) {
        	session = new Session();
            session.name = me.name;
            sessions.add(session);
        }
        session.accessToken = accessToken;
        session.expires = getExpires(expiresIn);
        // A null refresh token keeps the one already stored instead of erasing it.
        if (refreshToken != null) {
            session.refreshToken = refreshToken;
        }
        session.userId = me.id;
        session.createdUtc = me.created_utc;
        session.isMod = me.is_mod;
        session.isGold = me.is_gold;
        session.goldCreddits = me.gold_creddits;
        session.isOver18 = me.over_18;
        
        onSessionReady(session);
        DBManager.putSession(session);
        // When the same account logs in again, nothing below runs. Otherwise the previous account
        // is closed first. With no previous account, closeIfCurrent(context, null) still runs the
        // closing hooks, since null equals current.
        if (session != current) {
            closeIfCurrent(context, current);
            current = session;
            // The saved username is what the static block uses to restore this session on the next
            // start.
            Preferences.setUsername(session.name); 
            PermissionsHelper.refresh();
            SessionManager.onSessionCreated(context);
        }
    }
    
    private static void onSessionReady(Session session) {
        FlurryHelper.logEvent((session.isOver18) ? "login_over18_checked" : "login_over18_unchecked");
    }

    private static void onSessionNotReady() {
        FlurryHelper.logEvent("no_login_lurker");
    }

    /**
     * Token refresh path: only the access token and expiry change, while the refresh token and
     * account flags are kept. An unknown name is ignored.
     */
    public synchronized static void updateSession(String username, String accessToken, long expiresIn) {
        Session session = getSession(username);
        if (session == null) {
            return;
        }
        session.accessToken = accessToken;
        session.expires = getExpires(expiresIn);
        DBManager.putSession(session);
    }
    
    /**
     * Gives the absolute expiry in epoch milliseconds, set 15 seconds before the stated lifetime
     * ends. For expiresIn 3600 the result is now plus 3,585,000 ms.
     */
    private static long getExpires(long expiresIn) {
    	return System.currentTimeMillis() + (expiresIn - 15) * 1000;
    }
    
    /**
     * Does nothing unless session is the current one. A null session passes when current is also
     * null.
     */
    private static void closeIfCurrent(Context context, Session session) {
        if (session != current) {
            return;
        }
        // The hooks run before current is cleared, because onSessionClosing flushes visited links
        // only while current is still set.
        onSessionClosing(context);
        current = null;
        Preferences.setUsername(null);
    }
    
    /**
     * Tokens are erased, but each session stays in the list and the database, so getNames still
     * returns its name. Once the current session is closed, current is null and the remaining
     * sessions skip the close.
     */
    public synchronized static void logoutAll(Context context) {
        for (Session session : sessions) {
            closeIfCurrent(context, session);
            session.accessToken = null;
            session.refreshToken = null;
            session.expires = 0;
            DBManager.putSession(session);
        }
        SessionManager.onSessionNotReady();
    }

    /**
     * Closes the account first if it is active, then deletes it from the database and from memory.
     * An unknown name does nothing.
     */
    public synchronized static void removeSession(Context context, String username) {
        Session session = getSession(username);
        if (session == null) {
            return;
        }
        closeIfCurrent(context, session);
        DBManager.deleteSession(session.name);
        sessions.remove(session);
    }
    
    public synchronized static boolean hasCurrent() {
        return current != null;
    }
    
    public synchronized static Session getSession() {
    	return current;
    }

    /**
     * A null token matches the logged-out state. Otherwise the names must be equal including case,
     * so a token taken before an account switch no longer matches.
     */
    public synchronized static boolean isTokenCurrent(SessionToken sessionToken) {
        if (current == null && sessionToken == null) {
            return true;
        }
        return current != null && sessionToken != null && current.name.equals(sessionToken.name);
    }
    
    public synchronized static SessionToken getToken() {
    	return current != null ? getToken(current.name) : null;
    }
    
    /**
     * Returns a snapshot: later token updates on the session do not change a SessionToken already
     * handed out.
     */
    public synchronized static SessionToken getToken(String username) {
    	Session session = getSession(username);
    	if (session == null) {
    		return null;
    	}
    	SessionToken token = new SessionToken();
    	token.name = session.name;
    	token.accessToken = session.accessToken;
    	token.expires = session.expires;
    	token.refreshToken = session.refreshToken;
    	return token;
    }
    
    public synchronized static String getUsername() {
    	return current != null ? current.name : null;
    }
    
    public synchronized static String getUserId() {
    	return current != null ? current.userId : null;
    }
    
    public synchronized static long getCreatedUtc() {
    	return current != null ? current.createdUtc : 0;
    }
    
    public synchronized static boolean isMod() {
        return current != null && current.isMod;
    }

    public synchronized static boolean isGold() {
        return current != null && current.isGold;
    }
    
    /**
     * Each setter changes and persists only the current session. Without a session the call is
     * ignored.
     */
    public synchronized static void setGold(boolean isGold) {
        if (current == null)
            return;
        current.isGold = isGold;
        DBManager.putSession(current);
    }

    public synchronized static void setOver18(boolean isOver18) {
        if (current == null)
            return;
        current.isOver18 = isOver18;
        DBManager.putSession(current);
    }

    /** 
     * Whether the current session's account allows over-18 content; false without a session.
     */
    public static boolean isOver18() {
        Session session = getSession();
        return session != null ? session.isOver18 : false;
    }
    
    public synchronized static int getGoldCreddits() {
        return current != null ? current.goldCreddits : 0;                                   
    }
    
    public synchronized static void setGoldCreddits(int creddits) {
        if (current == null) {
            return;
        }
        current.goldCreddits = creddits;
        DBManager.putSession(current);
    }

    /**
     * Runs only when the current account changes in createSession, after current and the saved
     * username are set.
     */
    private static void onSessionCreated(Context context) {
        Log.d(TAG, "onSessionCreated");
        Friends.onSessionCreated(context);
        MessageManager.checkNow();
    }
    
    /**
     * Called from closeIfCurrent before current is cleared. The other managers are told even when
     * there was no session, but flushing visited links needs one.
     */
    private static void onSessionClosing(Context context) {
        Log.d(TAG, "onSessionClosing " + (current != null));
        Friends.onSessionClosing();
        SubredditManager.onSessionClosing();
        LinksetManager.onSessionClosing();
        if (current == null)
            return;
        LinksetManager.flushVisited();
    }
}
