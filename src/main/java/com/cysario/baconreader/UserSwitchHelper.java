/*
 * Keeps one process-wide record of the account whose preferences were last fetched, so the over-18
 * flag in SessionManager is refreshed when the account changes. With no session, create clears the
 * flag. For the recorded account it answers at once, and for a different account it fetches
 * preferences through RedditApi. The listener gets true in every case except a cancelled fetch.
 * onLogout clears the record so the next create fetches again.
 */
package com.cysario.baconreader;

import android.content.Context;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.RedditApi;

import java.util.HashMap;
import java.util.Objects;

import timber.log.Timber;

public class UserSwitchHelper {

    private String username;

    private static UserSwitchHelper self;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized UserSwitchHelper getInstance() {
        if (self == null) {
            self = new UserSwitchHelper();
        }
        return self;
    }

    private UserSwitchHelper() {}

    synchronized void onLogout() {
        username = "";
    }

    public synchronized void create(Context context, final Tasks.OnCompleteListener<Boolean> listener) {
        if (SessionManager.hasCurrent()) {
            if (!SessionManager.getSession().name.equals(username)) {
                // The name is stored before the request finishes. A second create() for the same
                // user meanwhile reports true at once, and a cancelled fetch clears the name again.
                final String name = SessionManager.getSession().name;
                username = name;
                RedditApi.getMePrefs(context, new Tasks.OnCompleteListener<HashMap<String, Object>>(true) {
                    @Override
                    public void onComplete(HashMap<String, Object> data) {
                        boolean over18 = false;
                        try {
                            // over_18 counts only when its value prints as "true". A missing key
                            // throws in requireNonNull and leaves it false, and the finally block
                            // still sets the flag and calls the listener.
                            over18 = Objects.requireNonNull(data.get("over_18")).toString().equals("true");
                        } catch (Exception e) {
                            Timber.e(e);
                        } finally {
                            SessionManager.setOver18(over18);
                            listener.onComplete(true);
                        }
                    }
                    @Override
                    public void onCancel(String message) {
                        synchronized (UserSwitchHelper.this) {
                            // The name is only cleared if no later create has recorded another
                            // account in the meantime.
                            if (name.equals(username)) {
                                username = "";
                            }
                        }
                        listener.onComplete(false);
                    }
                });
            }
            else {
                listener.onComplete(true);
            }
        }
        else {
            SessionManager.setOver18(false);
            listener.onComplete(true);
        }
    }
}
