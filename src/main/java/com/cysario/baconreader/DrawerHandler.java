/*
 * Builds and drives an activity's navigation drawer: updateDrawer rebuilds the whole item list
 * from the current session, the saved accounts, new-message state and four expand flags, then
 * hands it to the adapter. Row taps go through itemClick, and icon or expand taps on rows go
 * through the three listeners the constructor gives the adapter. Each of these dispatches on the
 * tapped item's tag. Handlers that change an expand flag or the session call updateDrawer again,
 * since the list is never edited in place. Account changes are reported to the host through
 * DrawerCallback, and login and settings screens are started for a result with the request codes
 * declared here.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cysario.baconreader.adapters.DrawerAdapter;
import com.cysario.baconreader.adapters.DrawerAdapter.DrawerItem;
import com.cysario.baconreader.ads.config.AdConfigManager;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.MessageManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SessionToken;
import com.cysario.baconreader.reddit.RedditOAuth;
import com.cysario.baconreader.ui.activity.ABRPreferencesActivity;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawerHandler {
    /**
     * Action codes that the click listeners compare item.tag against; the gap before 10 and 100
     * has no meaning in the shown code.
     */
    private static final int ACTION_HEADER = 1;
    private static final int ACTION_PROFILE = 2;
    private static final int ACTION_INBOX = 3;
    private static final int ACTION_MANAGE = 4;
    private static final int ACTION_SUBMIT = 5;
    private static final int ACTION_USER = 6;
    private static final int ACTION_SUBREDDIT = 7;

    private static final int ACTION_SETTINGS = 10;
    private static final int ACTION_HELP = 11;
    private static final int ACTION_TOP_APPS = 12;
    private static final int ACTION_SHARE_BR = 13;
    private static final int ACTION_PREFERENCES = 14;

    private static final int ACTION_LOGOUT = 100;
    private static final int ACTION_ADDACCOUNT = 101;
    private static final int ACTION_ACCOUNT = 110;

    /**
     * Marks the logged-out header that has no saved accounts, so a tap on it starts login instead
     * of toggling the account list.
     */
    private static final String TAG_ADDACCOUNT = "add_account";

    /**
     * Request codes for startActivityForResult; the host activity gets them back with the login
     * and settings results.
     */
    public static final int REQUEST_LOGIN = 1;
    public static final int MANAGE_SETTINGS = 2;

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerCallback callback;
    private final DrawerAdapter adapter;
    private final Toolbar toolbar;
    private final ListView listView;

    /**
     * Expand flags kept only in memory; they decide which child rows updateDrawer emits and start
     * false, so every group begins collapsed.
     */
    private boolean accountsExpanded;
    private boolean profileExpanded;
    private boolean inboxExpanded;
    private boolean preferenceExpanded;

    /**
     * Implemented by the host activity, which reacts to compose requests, account switches or
     * removals, and a typed subreddit name.
     */
    public interface DrawerCallback {
        void onCompose();
        void onAccountChanged();
        void onSubreddit(String subreddit);
    }

    /**
     * Requires the activity's layout to contain toolbar, drawerLayout and drawerView. The
     * listeners are set before the first updateDrawer, so the rows are clickable as soon as they
     * are shown.
     */
    public DrawerHandler(Activity activity, DrawerCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        this.adapter = new DrawerAdapter();
        adapter.setAccountIconClick(accountIconClick);
        adapter.setAddAccountClick(addAccountClick);
        adapter.setExpandClick(expandClick);
        this.listView = (ListView) activity.findViewById(R.id.drawerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClick);
        updateDrawer();
    }

    /**
     * Rebuilds the full list on each call, so it must run again after any change to the session,
     * the saved names, the message state or an expand flag.
     */
    public void updateDrawer() {
        String currentUsername = SessionManager.getUsername();
        List<String> userList = SessionManager.getNames();
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

        // No active user: if accounts are saved, the header reads "Logged out" and can expand to
        // list them. With none saved, it becomes an add-account entry tagged TAG_ADDACCOUNT.
        if(currentUsername == null) {
            if(userList.size() > 0)
                drawerItems.add(new DrawerItem(ACTION_HEADER, "Logged out",  0, ACTION_HEADER, null, true, accountsExpanded));
            else
                drawerItems.add(new DrawerItem(ACTION_HEADER, "Add account", R.drawable.ic_nd_add_circle_outline_white, ACTION_HEADER, TAG_ADDACCOUNT));
        }
        else {
            drawerItems.add(new DrawerItem(ACTION_HEADER, currentUsername, 0, ACTION_HEADER, "account", true, accountsExpanded));
        }

        // The account rows are only ever added here, while accountsExpanded is true. So a handler
        // acting on them can collapse the list by flipping the flag.
        if(accountsExpanded) {
            if(currentUsername != null) {
                drawerItems.add(new DrawerItem(ACTION_PROFILE, "Log out", ThemeHelper.getResourceId(R.attr.ic_remove_round), ACTION_LOGOUT));
                drawerItems.add(new DrawerItem(ACTION_PROFILE, currentUsername, ThemeHelper.getResourceId(R.attr.ic_close_round), ACTION_ACCOUNT, currentUsername, false, accountsExpanded));
            }
            // Skips the active user, who was already added with the log-out row above, so that
            // name does not appear twice.
            for(String username : userList) {
                if(!username.equals(currentUsername))
                    drawerItems.add(new DrawerItem(ACTION_PROFILE, username, ThemeHelper.getResourceId(R.attr.ic_close_round),  ACTION_ACCOUNT, username));
            }
            drawerItems.add(new DrawerItem(ACTION_PROFILE, "Add account", ThemeHelper.getResourceId(R.attr.ic_add_round), ACTION_ADDACCOUNT));
        }
        // An item with null text, no icon and action 0; no click case matches 0, so tapping it
        // does nothing.
        drawerItems.add(new DrawerItem(ACTION_MANAGE, null, 0, 0));
        int menuIcon = R.drawable.ic_tb_menu_white;
        // Logged out: the toolbar keeps the plain menu icon, and a "User" row opens the go-to-user
        // dialog instead of the profile and inbox groups.
        if (currentUsername == null) {
            toolbar.setNavigationIcon(menuIcon);
            drawerItems.add(new DrawerItem(ACTION_INBOX, "User", ThemeHelper.getResourceId(R.attr.ic_account_round), ACTION_USER));
        } else {
            // Profile rows all use ACTION_PROFILE; the tag string ("overview", "comments", and so
            // on) is passed to ProfileActivity as the "type" extra.
            DrawerItem profileItem = new DrawerItem(ACTION_INBOX, "Profile", ThemeHelper.getResourceId(R.attr.ic_account_round), ACTION_PROFILE, "overview", true, profileExpanded);
            drawerItems.add(profileItem);
            if(profileExpanded) {
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Comments", 0, ACTION_PROFILE, "comments"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Posts", 0, ACTION_PROFILE, "submitted"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Gilded", 0, ACTION_PROFILE, "gilded"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Liked", 0, ACTION_PROFILE, "liked"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Disliked", 0, ACTION_PROFILE, "disliked"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Hidden", 0, ACTION_PROFILE, "hidden"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Saved", 0, ACTION_PROFILE, "saved"));
                // The mod queue entry is added only for moderator sessions, as is "Moderator mail"
                // in the inbox group below.
                if(SessionManager.isMod())
                    drawerItems.add(new DrawerItem(ACTION_INBOX, "Mod queue", 0, ACTION_PROFILE, "modqueue"));
            }

            // Swaps the toolbar menu icon for the orange mail icon when there are new messages, so
            // unread mail shows while the drawer is closed.
            menuIcon = MessageManager.getNewMessages() ? R.drawable.ic_nd_mail_orange : menuIcon;
            toolbar.setNavigationIcon(menuIcon);

            DrawerItem inboxItem = new DrawerItem(ACTION_INBOX, "Inbox", MessageManager.getNewMessages() ? R.drawable.ic_nd_mail_orange : ThemeHelper.getResourceId(R.attr.ic_mail), ACTION_INBOX, "inbox", true, inboxExpanded);
            drawerItems.add(inboxItem);
            if(inboxExpanded) {
                drawerItems.add(new DrawerItem(ACTION_INBOX, "All", 0, ACTION_INBOX, "inbox"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Sent", 0, ACTION_INBOX, "sent"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Messages", 0, ACTION_INBOX, "messages"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Comment replies", 0, ACTION_INBOX, "comments"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Post replies", 0, ACTION_INBOX, "selfreply"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, "Username mentions", 0, ACTION_INBOX, "mentions"));
                if(SessionManager.isMod()) {
                    drawerItems.add(new DrawerItem(ACTION_INBOX, "Moderator mail", 0, ACTION_INBOX, "moderator"));
                }
            }

            // Preference rows share ACTION_PREFERENCES, and itemClick tells them apart only by tag
            // string when logging. All three open ABRPreferencesActivity.
            DrawerItem preferencesItem = new DrawerItem(ACTION_INBOX, activity.getString(R.string.action_drawer_gr_preference), ThemeHelper.getResourceId(R.attr.ic_preferences), ACTION_PREFERENCES, "preferences", true, preferenceExpanded);
            drawerItems.add(preferencesItem);
            if (preferenceExpanded) {
                drawerItems.add(new DrawerItem(ACTION_INBOX, activity.getString(R.string.action_drawer_item_friends), 0, ACTION_PREFERENCES, "pr_friends"));
                drawerItems.add(new DrawerItem(ACTION_INBOX, activity.getString(R.string.action_drawer_item_blocked_users), 0, ACTION_PREFERENCES, "pr_blocked_users"));
            }
            drawerItems.add(new DrawerItem(ACTION_INBOX, "Manage subreddits", ThemeHelper.getResourceId(R.attr.ic_edit),  ACTION_MANAGE));
            drawerItems.add(new DrawerItem(ACTION_INBOX, "Submit post", ThemeHelper.getResourceId(R.attr.ic_add),  ACTION_SUBMIT));
            drawerItems.add(new DrawerItem(ACTION_MANAGE, null, 0, 0));
            drawerItems.add(new DrawerItem(ACTION_SUBMIT, null, 0, 0));
            drawerItems.add(new DrawerItem(ACTION_MANAGE, null, 0, 0));
        }

        // These rows are added for every session state, below the logged-in or logged-out section.
        drawerItems.add(new DrawerItem(ACTION_INBOX, "Subreddit", ThemeHelper.getResourceId(R.attr.ic_subreddit),  ACTION_SUBREDDIT));
        drawerItems.add(new DrawerItem(ACTION_INBOX, "Settings", ThemeHelper.getResourceId(R.attr.ic_settings),  ACTION_SETTINGS));

        drawerItems.add(new DrawerItem(ACTION_INBOX, "Help & support", ThemeHelper.getResourceId(R.attr.ic_help),  ACTION_HELP));
        drawerItems.add(new DrawerItem(ACTION_INBOX, "Top apps", ThemeHelper.getResourceId(R.attr.ic_top_apps), ACTION_TOP_APPS));
        drawerItems.add(new DrawerItem(ACTION_INBOX, "Refer a friend", ThemeHelper.getResourceId(R.attr.ic_invite), ACTION_SHARE_BR));

        // Replaces the adapter's items with the freshly built list.
        adapter.setItems(drawerItems);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public boolean handleReturn() {
        // Returns true only when it closed the drawer, so the caller knows the back press was used
        // and skips its own handling.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    /**
     * Collapses the account list, because the new account is now the header entry, and requests ad
     * config for the current config type.
     */
    public void onAccountAdded() {
        accountsExpanded = false;
        updateDrawer();
        AdConfigManager.requestAdConfig(activity, AdConfigManager.getConfigType());
    }

    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dispatches on the item's tag; any tag without a case, such as 0, is ignored.
            DrawerItem item = (DrawerItem) adapter.getItem(position);
            switch(item.tag) {
                case ACTION_HEADER:
                    // The add-account header starts login. Any other header toggles the account
                    // list.
                    if(TAG_ADDACCOUNT.equals(item.tagString))
                        addAccount();
                    else {
                        accountsExpanded = !accountsExpanded;
                        updateDrawer();
                    }
                    break;
                // The profile row closes the drawer first, then opens ProfileActivity with the
                // item's tag string as the "type" extra.
                case ACTION_PROFILE:
                    FlurryHelper.logEvent("Drawer_My_Profile");
                    closeDrawer();
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("type", item.tagString);
                    activity.startActivity(intent);
                    break;
                case ACTION_LOGOUT:
                    logoutDialog();
                    break;
                case ACTION_ADDACCOUNT:
                    addAccount();
                    break;
                case ACTION_ACCOUNT:
                    openAccount(item.tagString);
                    break;
                case ACTION_SETTINGS:
                    FlurryHelper.logEvent("Drawer_Settings");
                    Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                    // Started for a result with MANAGE_SETTINGS so the host activity can react
                    // when the user returns from settings.
                    activity.startActivityForResult(settingsIntent, MANAGE_SETTINGS);
                    break;
                case ACTION_TOP_APPS:
                    FlurryHelper.logEvent("V8AppWall");
                    Intent webIntent = new Intent(activity, V8WebActivity.class);
                    activity.startActivity(webIntent);
                    break;
                case ACTION_SHARE_BR:
                    share();
                    FlurryHelper.logEvent("refer_a_friend");
                    break;
                case ACTION_HELP:
                    Intent helpIntent = new Intent(activity, HelpActivity.class);
                    activity.startActivity(helpIntent);
                    break;
                case ACTION_MANAGE:
                    FlurryHelper.logEvent("Manage_subreddits");
                    Intent manageIntent = new Intent(activity, SubredditListActivity.class);
                    activity.startActivity(manageIntent);
                    break;
                case ACTION_USER:
                    openRequest(false);
                    break;
                case ACTION_SUBMIT:
                    callback.onCompose();
                    break;
                case ACTION_SUBREDDIT:
                    openRequest(true);
                    break;
                case ACTION_INBOX:
                    FlurryHelper.logEvent("Drawer_Inbox");
                    closeDrawer();
                    Intent inboxIntent = new Intent(activity, InboxActivity.class);
                    inboxIntent.putExtra("type", item.tagString);
                    activity.startActivity(inboxIntent);
                    break;
                case ACTION_PREFERENCES:
                    // Only the analytics event differs by tag string; every preference row then
                    // opens the same activity with its tag as "type".
                    if ("preferences".equalsIgnoreCase(item.tagString)) {
                        FlurryHelper.logEvent("Drawer_Preferences");
                    } else if ("pr_friends".equalsIgnoreCase(item.tagString)) {
                        FlurryHelper.logEvent("Drawer_Preference_Friends");
                    } else if ("pr_blocked_users".equalsIgnoreCase(item.tagString)) {
                        FlurryHelper.logEvent("Drawer_Preference_Blocked_Users");
                    }
                    closeDrawer();
                    Intent preferenceIntent = new Intent(activity, ABRPreferencesActivity.class);
                    preferenceIntent.putExtra("type", item.tagString);
                    activity.startActivity(preferenceIntent);
                    break;
            }
        }
    };

    /**
     * Given to the adapter as the add-account click; it acts only on header items and ignores any
     * other row the view is tagged with.
     */
    private View.OnClickListener addAccountClick = view -> {
        final DrawerItem item = (DrawerItem) view.getTag();
        if (item.tag == ACTION_HEADER)
            addAccount();
    };

    /**
     * Handles the icon on account rows: log out, add an account, or remove a saved account after
     * confirmation.
     */
    private View.OnClickListener accountIconClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DrawerItem item = (DrawerItem) view.getTag();
            if(item.tag == ACTION_LOGOUT)
                logoutDialog();
            else if(item.tag == ACTION_ADDACCOUNT) {
                addAccount();
            }
            else if(item.tag == ACTION_ACCOUNT) { // remove from list
                final String name = item.tagString;
                new AlertDialog.Builder(activity)
                        .setTitle("Remove account?")
                        .setMessage("This will remove the account " + name + " from BaconReader")
                        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlurryHelper.logEvent("Drawer_Delete_Account");
                                // Checked before removeSession so the comparison uses the session
                                // as it was before the removal. Only removing the active account
                                // notifies the host and resets the ad config.
                                boolean selectedUser = name.equals(SessionManager.getUsername());
                                SessionManager.removeSession(activity, name);
                                // Account rows exist only while the list is expanded, so this
                                // toggle collapses it.
                                accountsExpanded = !accountsExpanded;
                                updateDrawer();
                                if(selectedUser) {
                                    callback.onAccountChanged();
                                    AdConfigManager.requestAdConfig(activity, "nsfw");
                                }
                                Toast.makeText(activity, "Account removed", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        }
    };

    /**
     * Toggles the group whose tag matches the tapped item. The drawer is rebuilt even if no case
     * matched.
     */
    private View.OnClickListener expandClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DrawerItem item = (DrawerItem) view.getTag();
            switch(item.tag) {
                case ACTION_HEADER:
                    accountsExpanded = !accountsExpanded;
                    break;
                case ACTION_PROFILE:
                    profileExpanded = !profileExpanded;
                    break;
                case ACTION_INBOX:
                    inboxExpanded = !inboxExpanded;
                    break;
                case ACTION_PREFERENCES:
                    preferenceExpanded = !preferenceExpanded;
                    break;
            }
            updateDrawer();
        }
    };

    /**
     * Skips the confirmation and logs out at once when the user has turned it off.
     */
    private void logoutDialog() {
        // If the flag to show the dialog is false.
        if(!Preferences.getShowLogoutDialog()) {
            logout();
            return;
        }

        final LinearLayout layout = new LinearLayout(activity);
        CheckBox checkBox;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16), 0);

        // Create the checkbox to put at the bottom of the dialog.
        checkBox = new CheckBox(activity);
        checkBox.setText("Do not show again");
        layout.addView(checkBox);

        // The "do not show again" choice is saved only when the user confirms. Cancel leaves the
        // preference unchanged.
        new AlertDialog.Builder(activity)
                .setMessage("Log out of account?")
                .setView(layout)
                .setPositiveButton("Log out", (dialog, which) -> {
                    // Should not show logout again if checked.
                    if(checkBox != null && checkBox.isChecked())
                        Preferences.setShowLogoutDialog(false);
                    logout();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Clears the sessions through SessionManager, then rebuilds the drawer before telling the
     * user-switch helper and the host, so both see the logged-out drawer state.
     */
    private void logout() {
        FlurryHelper.logEvent("Drawer_Logout");
        SessionManager.logoutAll(activity);
        // Flipping is enough because the log-out row only exists while the list is expanded, so
        // this always sets the flag to false.
        accountsExpanded ^= true;
        updateDrawer();
        UserSwitchHelper.getInstance().onLogout();
        callback.onAccountChanged();
        AdConfigManager.requestAdConfig(activity, "nsfw");
        Toast.makeText(activity, "Logging out...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows one text prompt for both a subreddit and a user. The sub flag picks the hint, the
     * title, the analytics event and where the typed name goes.
     */
    private void openRequest(final boolean sub) {
        if(sub)
            FlurryHelper.logEvent("Drawer_Goto_Sub");
        else
            FlurryHelper.logEvent("Drawer_Goto_User");
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_layout_edittext, null, false);
        final EditText input = (EditText) layout.findViewById(R.id.edittext);
        input.setHint(sub ? "Name of subreddit" : "Name of user");
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener: the keyboard is hidden either way, but only
                // the positive button acts.
                Utils.hideSoftKeyboard(activity, input);
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Removes every space, so "ask science" becomes "askscience". An empty field
                    // still passes an empty name on.
                    String name = input.getText().toString().replaceAll(" ", "");
                    if(sub)
                        callback.onSubreddit(name);
                    else {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("user", name);
                        intent.putExtra("type", "overview");
                        activity.startActivity(intent);
                    }
                    closeDrawer();
                }
            }
        };

        AlertDialog dialog = Utils.getAlertBuilder(activity)
                .setTitle(sub ? "Go to subreddit" : "Go to user")
                .setView(layout)
                .setPositiveButton("Go", clickListener)
                .setNegativeButton("Cancel", clickListener).create();
        // The keyboard is shown only once the dialog is visible, and not at all if the activity is
        // already finishing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (activity == null || activity.isFinishing())
                    return;
                Utils.showSoftKeyboard(activity, input);
            }
        });
        dialog.show();
    }

    /**
     * Looks up the saved token for the name. If it is already the current one, the account list
     * just collapses and nothing is reloaded.
     */
    private void openAccount(String name) {
        SessionToken account = SessionManager.getToken(name);
        final boolean active = SessionManager.isTokenCurrent(account);
        if(active) {
            // already the active account, just collapse the account list
            accountsExpanded = false;
            updateDrawer();
            return;
        }

        // With a refresh token, the account is switched in place behind a progress dialog. Without
        // one, OAuthActivity is started with the username so the user can sign in again.
        if(account.refreshToken != null) {
            final ProgressDialog progress = Utils.getProgressDialog(activity);
            progress.setMessage(activity.getResources().getString(R.string.changing_account));
            progress.show();
            RedditOAuth.refreshToken(activity, account.name, account.refreshToken, new Tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(Void result) {
                    progress.dismiss();
                    accountsExpanded = false;
                    updateDrawer();
                    callback.onAccountChanged();
                    AdConfigManager.requestAdConfig(activity, AdConfigManager.getConfigType());
                }
                @Override
                public void onCancel(String reason) {
                    progress.dismiss();
                    Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            // The result comes back to the host activity with REQUEST_LOGIN, the same code
            // addAccount uses.
            Intent intent = new Intent(activity, OAuthActivity.class);
            intent.putExtra("username", account.name);
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    private void addAccount() {
        FlurryHelper.logEvent("Drawer_Add_Account");
        // Unlike openAccount, no username extra is passed, so the login screen starts empty for a
        // new account.
        final Intent intent = new Intent(activity, OAuthActivity.class);
        activity.startActivityForResult(intent, DrawerHandler.REQUEST_LOGIN);
    }

    private void share() {
    	  // Chooses the share text by distribution: a distribution string containing
    	  // "GoogleMarket" gets the standard text, any other gets the alternate text.
    	  int stringResourceId = (Utils.getDistribution().contains("GoogleMarket")) ? 
    			  R.string.share_baconreader_text : R.string.share_baconreader_text_amazon;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
        shareIntent.setType("text/plain"); 
        // Add data to the intent, the receiving app will decide what to do with it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_baconreader_subject));
        String shareWithHref = activity.getString(stringResourceId);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareWithHref);
        // Wraps the send intent in a chooser so the user picks the app to share with each time.
        Intent chooserIntent = Intent.createChooser(shareIntent, activity.getString(R.string.share_baconreader));
        activity.startActivity(chooserIntent);
    }
}
