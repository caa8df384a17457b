/*
 * Keeps in-memory sets of friend and blocked user ids for the signed-in session, and the calls
 * that change them. Friends come from the local database and from a remote fetch that runs at most
 * once an hour; friend and unfriend results are written back to the database from background
 * callbacks. Blocks are held only in memory, and each block or unblock sends a local broadcast.
 * onEnteredForeground must run before removeFriend, markUserBlocked or unblockUser, because it
 * creates the Retrofit client they use. onSessionClosing clears both sets and resets the reload
 * timer.
 */
package com.cysario.baconreader.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.RedditRetrofitClientAPI;
import com.cysario.baconreader.reddit.RedditRetrofitClientModule;
import com.cysario.baconreader.reddit.UserList;
import com.cysario.baconreader.reddit.UserListRecord;
import com.cysario.baconreader.utils.CustomError;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Friends {

    private static final String TAG = "Friends";
    private static final boolean DEBUG = false;

    /**
     * Milliseconds between remote friend fetches; update compares it against lastReload.
     */
    private static final int MIN_INTERVAL = 3600000; // 1hr
    /**
     * Start time of the last remote fetch in milliseconds; 0 means none yet, so the first update
     * after startup or session close always fetches.
     */
    private static long lastReload = 0;

    /**
     * Created lazily in onEnteredForeground and null until then; the Retrofit-based calls below
     * dereference it directly.
     */
    private static RedditRetrofitClientAPI redditRetrofitClientAPI;

    /**
     * Synchronized wrappers make each add, remove and contains atomic, but iterating still needs
     * the set's own lock, as putFriends takes.
     */
    private static Set<String> blockedUserIds = Collections.synchronizedSet( new HashSet<String>() );
    private static Set<String> friendIds = Collections.synchronizedSet( new HashSet<String>() );

    static {
        // prefill the set with existing friend IDs.
        if (SessionManager.hasCurrent()){
            // Runs once, at class load; if no session exists yet, onSessionCreated fills the set
            // later.
            friendIds.addAll(DBManager.getFriends());
        }
    }

    public static void onEnteredForeground(Context context) {
        // update runs before the client is created because it goes through RedditApi, not
        // redditRetrofitClientAPI.
        update(context);
        if (redditRetrofitClientAPI == null) {
            RedditRetrofitClientModule redditRetrofitClientModule =
                new RedditRetrofitClientModule(context.getApplicationContext());
            redditRetrofitClientAPI = redditRetrofitClientModule.provideRedditRetrofitClient();
        }
    }

    public static void onSessionClosing() {
        // Resetting lastReload lets the next session's update fetch at once instead of waiting out
        // the previous session's hour.
        friendIds.clear();
        blockedUserIds.clear();
        lastReload = 0;
    }

    public static void onSessionCreated(Context context) {
        // Merges stored ids into the set rather than replacing it, then asks for a remote refresh,
        // which update may skip.
        friendIds.addAll(DBManager.getFriends());
        update(context);
    }

    // Stores a copy taken under the set's lock, so the store never iterates the live set.
    private static void putFriends() {
        Set<String> snapshot;
        synchronized (friendIds) {
            snapshot = new HashSet<String>(friendIds);
        }
        DBManager.putFriends(snapshot);
    }

    public static void updateDataOnFriendList(List<String> listUserId) {
        // Memory only: nothing is persisted and no ids are removed.
        friendIds.addAll(listUserId);
    }

    private static void update(Context context) {
        // Example: with lastReload = T, a call at T + 30 min returns because T > now - 1 h; a call
        // at T + 61 min proceeds.
        if (!SessionManager.hasCurrent() || lastReload > (System.currentTimeMillis() - MIN_INTERVAL)) return;
        // Stamped before the request goes out, so a cancelled or failed fetch still blocks retries
        // for a full hour.
        lastReload = System.currentTimeMillis();

        RedditApi.getMeFriends(context, new Tasks.OnCompleteListener<UserList>(true) {

            @Override
            public void processInBackground(UserList result) {
                // Only adds names, so a friend removed elsewhere stays in the set until the
                // session closes.
                for (UserListRecord u : result.getChildren()) {
                    friendIds.add(u.name);
                }

                // Persists a full copy of the merged set after the fetched names are added.
                putFriends();
            }

            @Override
            public void onCancel(String message) {
            }

            @Override
            public void onComplete(UserList t) {
            }

        });
    }

    /**
     * Exact, case-sensitive match against the set; there is no network call.
     */
    public static boolean isUserFriend(String userId) {
        return friendIds.contains(userId);
    }

    /**
     * The set changes only in processInBackground, after the request completes; a cancel leaves
     * local state and the database untouched.
     */
    public static void friend(Context context, final String userId) {
        FlurryHelper.logEvent("add_friend");
        // Current session user id with a fixed prefix, sent along with the target id.
        final String meId = "t2_" + SessionManager.getUserId();
        RedditApi.friend(context, userId, meId, new Tasks.OnCompleteListener<Void>(true) {
            @Override
            public void processInBackground(Void result) {
                friendIds.add( userId );
                putFriends();
            }

            @Override
            public void onComplete(Void result) {
            }

            @Override
            public void onCancel(String message) {
            }
        });
    }

    /**
     * Mirrors friend: the id is removed and the set persisted only once the request completes.
     */
    public static void unfriend(Context context, final String userId) {
        FlurryHelper.logEvent("remove_friend");
        final String meId = "t2_" + SessionManager.getUserId();
        RedditApi.unfriend(context, userId, meId, new Tasks.OnCompleteListener<Void>(true) {
            @Override
            public void processInBackground(Void result) {
                friendIds.remove( userId );
                putFriends();
            }

            @Override
            public void onComplete(Void result) {
            }

            @Override
            public void onCancel(String message) {
            }
        });
    }

    /**
     * Memory only: neither the database nor the server is touched.
     */
    public static void updateDataOnFriendRemoved(String userId) {
        friendIds.remove(userId);
    }

    public static void removeFriend(String userId, Callback<Object> callback) {
        FlurryHelper.logEvent("remove_friend");
        // The local friend set is not changed here; the caller learns the result only through the
        // callback.
        redditRetrofitClientAPI.removeFriend(userId, userId)
            .enqueue(callback);
    }


    /**
     * The dialog appears only while the preference allows it; OK blocks the user, and Cancel has
     * no listener, so it does nothing.
     */
    public static void blockUser(final Context context, final int pageType, final String userId, final Callback<Object> callback) {
        FlurryHelper.logEvent("block_user");

        if (Preferences.getShowBlockDialog()) {
            final LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setGravity(Gravity.CENTER_HORIZONTAL);
            list.setPadding(Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16), 0);

            final CheckBox check = new CheckBox(context);
            check.setText(R.string.notify_msg_block_confirmation_checkbox);
            list.addView(check);

            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.notify_msg_block_confirmation)
                .setView(list)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    if (check.isChecked()) {
                        // Ticking the box turns the dialog off, so later calls go straight to
                        // markUserBlocked.
                        Preferences.setShowBlockDialog(false);
                    }
                    dialogInterface.dismiss();
                    markUserBlocked(context, pageType, userId, callback);
                }).setNegativeButton(android.R.string.cancel, null);

            dialog.show();
        } else {
            markUserBlocked(context, pageType, userId, callback);
        }
    }

    public static boolean isBlockedUser(String userId) {
        // Null and empty ids are never reported as blocked.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        return blockedUserIds.contains(userId);
    }

    public static void updateDataOnBlockedUserList(List<String> listUserId) {
        // Memory only: these sets are never written to the database.
        blockedUserIds.addAll(listUserId);
    }

    public static void updateDataOnUserBlocked(String userId) {
        blockedUserIds.add(userId);
    }

    /**
     * Sends the block request; on success it updates the set, notifies the caller and broadcasts,
     * and on failure it only logs and forwards an error.
     */
    public static void markUserBlocked(final Context context, final int pageType, final String userId, final Callback<Object> apiCallback) {
        redditRetrofitClientAPI.blockUser(userId).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, retrofit2.Response<Object> response) {
                if (response.isSuccessful()) {
                    // Added before the caller's callback runs, so isBlockedUser is already true
                    // inside it.
                    blockedUserIds.add(userId);

                    ExtensionHelperKt.log("BR-1006",
                        TAG + " markUserBlocked API success-response", true);

                    if (apiCallback != null) {
                        apiCallback.onResponse(call, response);
                    }

                    // Broadcast carries the username and the caller's pageType as the source; a
                    // failure to send is logged and does not undo the block.
                    if (context != null) {
                        try {
                            final Intent intent = new Intent("com.cysario.baconreader.action.user.blocked");
                            intent.putExtra("extra.username", userId);
                            intent.putExtra("extra.source", pageType);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (Exception ex) {
                            ExtensionHelperKt.log("BR-1006",
                                TAG + " Unable to send blockUser broadcast: " + ex.getLocalizedMessage(), true);
                        }
                    }
                }
                // Recording new Scope Error
                else if (response.code() == 403 && response.headers().get("www-authenticate") != null
                        && response.headers().get("www-authenticate").contains("insufficient_scope")){
                    // A 403 whose www-authenticate header mentions insufficient_scope is reported
                    // as a CustomError.ScopeError, so callers can tell it apart from other
                    // failures.
                    ExtensionHelperKt.log("BR-1006",
                        TAG + " Recorded insufficient_scope with BlockUser request", true);
                    String errorMessage = ExtensionHelperKt.errorMessage(response);
                    if (apiCallback != null) {
                        apiCallback.onFailure(call, new CustomError.ScopeError(response.code(), errorMessage, null));
                    }
                } else {
                    // Any other non-success status is reduced to a plain Throwable carrying the
                    // parsed error message.
                    String errorMessage = ExtensionHelperKt.errorMessage(response);
                    ExtensionHelperKt.log("BR-1006",
                        TAG + " markUserBlocked API failure-response = " + errorMessage, true);
                    if (apiCallback != null) {
                        apiCallback.onFailure(call, new Throwable(errorMessage) );
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Transport failures, such as no connection, are passed to the caller unchanged.
                ExtensionHelperKt.log("BR-1006",
                    TAG + " markUserBlocked API failure-response = " + t.getMessage(), true);
                if (apiCallback != null) {
                    apiCallback.onFailure(call, t);
                }
            }
        });
    }

    public static void updateDataOnUserUnblocked(String userId) {
        blockedUserIds.remove(userId);
    }

    /**
     * Same flow as markUserBlocked, but with no insufficient_scope branch: every non-success
     * status becomes a plain Throwable.
     */
    public static void unblockUser(final Context context, final int pageType, final String userId, final Callback<Object> apiCallback) {
        FlurryHelper.logEvent("unblock_user");
        final String meId = "t2_" + SessionManager.getUserId();

        redditRetrofitClientAPI.unblockUser(meId, userId, "enemy").enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, retrofit2.Response<Object> response) {
                if (response.isSuccessful()){
                    // Removed before the callback and broadcast, so listeners already see the user
                    // as unblocked.
                    blockedUserIds.remove( userId );
                    ExtensionHelperKt.log("BR-1006",
                        TAG + " unblockUser API success-response", true);

                    if (apiCallback != null) {
                        apiCallback.onResponse(call, response);
                    }

                    if (context != null) {
                        try {
                            final Intent intent = new Intent("com.cysario.baconreader.action.user.unblocked");
                            intent.putExtra("extra.username", userId);
                            intent.putExtra("extra.source", pageType);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (Exception ex) {
                            ExtensionHelperKt.log("BR-1006",
                                TAG + " Unable to send unblockUser broadcast: " + ex.getLocalizedMessage(), true);
                        }
                    }
                } else {
                    String errorMessage = ExtensionHelperKt.errorMessage(response);
                    ExtensionHelperKt.log("BR-1006",
                        TAG + " unblockUser API failure-response = " + errorMessage, true);
                    if (apiCallback != null) {
                        apiCallback.onFailure(call, new Throwable(errorMessage));
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                ExtensionHelperKt.log("BR-1006",
                    TAG + " unblockUser API failure-response = " + t.getMessage(), true);
                if (apiCallback != null) {
                    apiCallback.onFailure(call, t);
                }
            }
        });
    }

}
