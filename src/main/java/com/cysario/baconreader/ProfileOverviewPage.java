/*
 * Shows a user's profile header above a user listing: it fetches the user's about data and then
 * their trophies, fills in karma, join date, cake day and trophy views, and moves a flipper from
 * loading to content, or to error on failure. The friend buttons update their own visibility and
 * then call Friends. Block and unblock also go through Friends, with this fragment as the Retrofit
 * callback, so their results come back to onResponse or onFailure and are told apart by the call's
 * tag. Local broadcast receivers, registered in onCreateView and unregistered in onDestroyView,
 * keep the block buttons in step with block changes that come from other sources.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysario.baconreader.adapters.UserListAdapter;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.Friends;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.TrophyHtmlManager;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Trophy;
import com.cysario.baconreader.reddit.TrophyList;
import com.cysario.baconreader.reddit.User;
import com.cysario.baconreader.reddit.UserThing;
import com.cysario.baconreader.utils.CBREmptyBroadcastReceiverAdapter;
import com.cysario.baconreader.utils.CustomError;
import com.cysario.baconreader.utils.DialogHelper;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.IBREmptyBroadcastReceiver;
import com.cysario.baconreader.utils.MarginHelper;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileOverviewPage extends PageFragment
        implements Callback<Object>, View.OnClickListener, IBREmptyBroadcastReceiver {

    /**
     * Set from newInstance and read again from the arguments in onCreateView; onActivated reopens
     * the adapter with it.
     */
    String userListingType;
    private static final String ARG_USERNAME = "username";
    private static final String ARG_UL_TYPE = "ul_type";

    private String username;
    private boolean isFriend;

    /**
     * Indexes of the flipper's children: loading spinner, profile content and error view.
     */
    private static final int FLIP_LOADING = 0;
    private static final int FLIP_CONTENT = 1;
    private static final int FLIP_ERROR = 2;

    private ViewFlipper flipper;
    private TextView linkKarma, commentKarma, joinDate, cakeView;
    private Button buttonAdd, buttonRemove, buttonBlock, buttonUnblock;
    private LinearLayout header;
    private UserListAdapter adapter;
    private View view;
    private User user;

    /**
     * Created and registered in onCreateView and cleared and unregistered in onDestroyView; they
     * stay null if registration threw before they were built.
     */
    CBREmptyBroadcastReceiverAdapter blockUserBroadcastReceiver;
    CBREmptyBroadcastReceiverAdapter unblockUserBroadcastReceiver;

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The listing type is set on the instance and also stored in the arguments, so a fragment the
     * system recreates can read both values back in onCreateView.
     */
    public static PageFragment newInstance(String username, String listingType) {
        ProfileOverviewPage f = new ProfileOverviewPage();

        f.userListingType = listingType;
        Bundle args = new Bundle();
        f.setType(listingType);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_UL_TYPE, listingType);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        view = inflater.inflate(R.layout.userprofile_fragment, container, false);
        // A null username argument means the profile of the signed-in user.
        username = getArguments().getString(ARG_USERNAME);
        userListingType = getArguments().getString(ARG_UL_TYPE);

        if (username == null) {
            username = SessionManager.getUsername();
        }

        // No argument and no signed-in session leaves nothing to load, so creation fails here.
        if (username == null) {
            throw new IllegalArgumentException("no username");
        }

        adapter = new UserListAdapter(getActivity(), username);
        setType(userListingType);
        adapter.openType(type);
        // The header is inflated without a parent, so it gets AbsListView layout params explicitly
        // before initListView adds it to the list as a header.
        header = (LinearLayout) inflater.inflate(R.layout.profile_header, null);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        initListView(view, adapter, header);

        joinDate = header.findViewById(R.id.profileJoinDate);
        ThemeHelper.applyRobotoMedium(joinDate);

        cakeView = header.findViewById(R.id.cakeDay);
        ThemeHelper.applyRobotoMedium(cakeView);

        linkKarma = header.findViewById(R.id.linkKarma);
        ThemeHelper.applyRobotoLight(linkKarma);
        ThemeHelper.applyRobotoMedium((TextView) header.findViewById(R.id.linkKarmaLabel));

        commentKarma = header.findViewById(R.id.commentKarma);
        ThemeHelper.applyRobotoLight(commentKarma);
        ThemeHelper.applyRobotoMedium((TextView) header.findViewById(R.id.commentKarmaLabel));

        flipper = view.findViewById(R.id.flipper);

        buttonAdd = header.findViewById(R.id.addFriendBtn);
        buttonAdd.setOnClickListener(addClick);
        buttonRemove = header.findViewById(R.id.removeFriendBtn);
        buttonRemove.setOnClickListener(removeClick);
        buttonBlock = header.findViewById(R.id.btn_block_user);
        buttonBlock.setOnClickListener(this);
        buttonUnblock = header.findViewById(R.id.btn_unblock_user);
        buttonUnblock.setOnClickListener(this);

        // A registration failure is only logged; the page still works, but block state changes
        // made elsewhere will not reach it.
        try {
            blockUserBroadcastReceiver = new CBREmptyBroadcastReceiverAdapter("Block User", this);
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(blockUserBroadcastReceiver,
                    new IntentFilter("com.cysario.baconreader.action.user.blocked"));

            unblockUserBroadcastReceiver = new CBREmptyBroadcastReceiverAdapter("Unblock User", this);
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(unblockUserBroadcastReceiver,
                    new IntentFilter("com.cysario.baconreader.action.user.unblocked"));
        } catch (Exception error) {
            ExtensionHelperKt.log("BR-1006",
                    "ProfileOverviewPage Exception while registering BlockUnblockReceiver: " + error.getLocalizedMessage(), true);
        }

        // A username that fails validation goes straight to the error view with no network call.
        if (!Utils.isValidUsername(username)) {
            flipper.setDisplayedChild(FLIP_ERROR);
        } else {
            flipper.setDisplayedChild(FLIP_LOADING);
            loadUser();
        }

        MarginHelper.profileOverviewPage(getActivity(), header);
        return view;
    }

    @Override
    public void onActivated() {
        adapter.openType(userListingType);
    }

    /**
     * Loads in two stages: the about call must succeed before trophies are requested. With a
     * signed-in session trophies come from the API, and otherwise from TrophyHtmlManager. A
     * cancelled trophy request still shows the profile, passing null trophies, while a cancelled
     * about request shows the error view.
     */
    private void loadUser() {
        RedditApi.getUserAbout(getActivity(), username, new Tasks.OnCompleteListener<UserThing>() {
            @Override
            public void onComplete(final UserThing result) {
                Tasks.OnCompleteListener<TrophyList> trophyListener = new Tasks.OnCompleteListener<TrophyList>() {
                    @Override
                    public void onComplete(TrophyList trophies) {
                        // result is final so both trophy callbacks can reuse the user data from
                        // the first request.
                        onUserReceived(result.data, trophies.getTrophies());
                    }

                    @Override
                    public void onCancel(String reason) {
                        onUserReceived(result.data, null);
                    }
                };
                if (SessionManager.hasCurrent()) {
                    RedditApi.getUserTrophies(getActivity(), username, trophyListener);
                } else {
                    TrophyHtmlManager.resolve(getActivity(), username, trophyListener);
                }
            }

            @Override
            public void onCancel(String reason) {
                flipper.setDisplayedChild(FLIP_ERROR);
            }
        });
    }

    /**
     * Expects the header views from onCreateView to exist; the friend and block buttons are set
     * from the user's is_friend and is_blocked flags. The user is kept so later block changes can
     * update is_blocked on it.
     */
    protected void onUserReceived(User user, List<Trophy> trophies) {
        this.user = user;
        int link = user.link_karma;
        int comment = user.comment_karma;
        isFriend = user.is_friend;

        linkKarma.setText(String.valueOf(link));
        commentKarma.setText(String.valueOf(comment));

        // If the signed in user is the same as the profile show no buttons
        if (username.equalsIgnoreCase(SessionManager.getUsername())) {
            buttonAdd.setVisibility(View.GONE);
            buttonRemove.setVisibility(View.GONE);
            buttonBlock.setVisibility(View.GONE);
            buttonUnblock.setVisibility(View.GONE);
        }
        else if(SessionManager.hasCurrent()) {
            // Signed in and viewing someone else: exactly one button of each add/remove and
            // block/unblock pair is shown.
            buttonAdd.setVisibility(isFriend ? View.GONE : View.VISIBLE);
            buttonRemove.setVisibility(isFriend ? View.VISIBLE : View.GONE);
            buttonBlock.setVisibility(user.is_blocked ? View.GONE : View.VISIBLE);
            buttonUnblock.setVisibility(user.is_blocked ? View.VISIBLE : View.GONE);
        }
        else {
            // Without a session, friend and block actions are hidden.
            buttonAdd.setVisibility(View.GONE);
            buttonRemove.setVisibility(View.GONE);
            buttonBlock.setVisibility(View.GONE);
            buttonUnblock.setVisibility(View.GONE);
        }
        joinDate.setText("Redditor as of " + Utils.getPrettyTime(user.created_utc));
        // Locale.US keeps the full month name ("MMMM") in English whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        // created_utc is in seconds and is converted to milliseconds here, for example
        // 1,000,000,000 s becomes 1,000,000,000,000 ms. The long literal keeps the multiplication
        // in long arithmetic.
        cakeView.setText("Cake Day: " + sdf.format(user.created_utc * 1000L));

        // A null or empty trophy list hides the trophy scroll area altogether.
        if ((trophies != null) && (trophies.size() > 0)) {
            final LinearLayout trophiesContainer = header.findViewById(R.id.trophies_container);
            Activity activity = getActivity();

            // The activity can be null if the fragment was detached while the requests ran; the
            // trophy views are then not built.
            if (activity != null) {
                final LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (Trophy trophy : trophies) {
                    LinearLayout trophyV = (LinearLayout)inflater
                            .inflate(R.layout.trophy, null);
                    ((TextView) trophyV.findViewById(R.id.trophyName))
                            .setText(trophy.name);

                    ImageView trophyImg = trophyV
                            .findViewById(R.id.trophyImage);

                    ImageLoader.displayImage(trophy.icon_70, trophyImg, 100);
                    trophiesContainer.addView(trophyV);
                }
            }
        } else {
            view.findViewById(R.id.trophies_scrollview).setVisibility(View.GONE);
        }

        flipper.setDisplayedChild(FLIP_CONTENT);
    }

    /**
     * The buttons and isFriend change before Friends.friend is called, so the UI does not wait for
     * that call.
     */
    private View.OnClickListener addClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            buttonAdd.setVisibility(View.GONE);
            buttonRemove.setVisibility(View.VISIBLE);
            isFriend = true;
            Friends.friend(getActivity(), username);
        }
    };

    /**
     * Mirrors addClick: the buttons and flag change first, then Friends.unfriend is called.
     */
    private View.OnClickListener removeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            buttonRemove.setVisibility(View.GONE);
            buttonAdd.setVisibility(View.VISIBLE);
            isFriend = false;
            Friends.unfriend(getActivity(), username);
        }
    };

    /**
     * Both receivers are cleared and unregistered only while an activity is attached, because
     * requireActivity throws otherwise. Any exception is logged rather than rethrown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if(blockUserBroadcastReceiver!=null && getActivity()!=null) {
                blockUserBroadcastReceiver.clear();
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(blockUserBroadcastReceiver);
            }

            if(unblockUserBroadcastReceiver!=null && getActivity()!=null) {
                unblockUserBroadcastReceiver.clear();
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(unblockUserBroadcastReceiver);
            }
            ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " Successfully unregister receiver", false);
        } catch (Exception error) {
            ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " Failed to unregister receiver", true);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches neither button id, so nothing happens.
        int id = view == null ? -1 : view.getId();
        if (R.id.btn_unblock_user == id) {
            ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " Unblock-User action clicked", true);
            // The button is disabled for one second to absorb repeated taps. onResponse and
            // onFailure also re-enable both buttons when the call ends.
            if (view.isEnabled()) {
                view.setEnabled(false);
                view.postDelayed(() -> view.setEnabled(true), 1000);
                // hashCode() is passed as the source of the request, and onBroadcastReceived
                // compares it against the extra.source value; this fragment is the Retrofit
                // callback.
                Friends.unblockUser(view.getContext(), hashCode(), username, this);
            }
        } else if (R.id.btn_block_user == id) {
            ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " Block-User action clicked", true);
            if (view.isEnabled()) {
                view.setEnabled(false);
                view.postDelayed(() -> view.setEnabled(true), 1000);
                Friends.blockUser(view.getContext(), hashCode(), username, this);
            }
        }
    }

    @Override
    public void onBroadcastReceived(String id, Context context, Intent intent) {
        // Broadcasts that arrive after the fragment is no longer alive are dropped before any view
        // is touched.
        if (!ExtensionHelperKt.isAlive(this)) return;
        switch (id) {
            case "Block User":
                if (intent != null && "com.cysario.baconreader.action.user.blocked".equals(intent.getAction())) {
                    String username = intent.getStringExtra("extra.username");
                    int source = intent.getIntExtra("extra.source", -1);
                    // Only acts when the broadcast did not come from this instance (its source
                    // differs from hashCode()) and names the same user as this page, compared
                    // ignoring case; empty names on either side are ignored.
                    if (source != this.hashCode() && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(this.username) && this.username.equalsIgnoreCase(username)) {
                        ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " onBroadcastReceived " + id + " SourceHash: " + source + " CurrentHash: " + this.hashCode(), false);
                        // The block broadcast swaps the pair so that Unblock shows, and keeps the
                        // cached user in step.
                        buttonUnblock.setVisibility(View.VISIBLE);
                        buttonBlock.setVisibility(View.GONE);
                        if (user != null) {
                            user.is_blocked = true;
                        }
                    }
                }
                break;

            case "Unblock User":
                if (intent != null && "com.cysario.baconreader.action.user.unblocked".equals(intent.getAction())) {
                    String username = intent.getStringExtra("extra.username");
                    int source = intent.getIntExtra("extra.source", -1);
                    if (source != this.hashCode() && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(this.username) && this.username.equalsIgnoreCase(username)) {
                        ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " onBroadcastReceived " + id + " SourceHash: " + source + " CurrentHash: " + this.hashCode(), false);
                        // The unblock broadcast is the reverse: Block shows again and is_blocked
                        // is cleared.
                        buttonUnblock.setVisibility(View.GONE);
                        buttonBlock.setVisibility(View.VISIBLE);
                        if (user != null) {
                            user.is_blocked = false;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Results are dispatched by the tag attached to the call. A null tag is ignored, and an
     * unknown tag is only logged.
     */
    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        if (!ExtensionHelperKt.isAlive(this)) return;
        String tag = ExtensionHelperKt.apiTag(call);
        if(tag!=null) {
            switch (tag) {
                case "Block User": {
                    Toast.makeText(getContext(), R.string.notify_msg_blocked_successfully, Toast.LENGTH_LONG).show();
                    buttonUnblock.setVisibility(View.VISIBLE);
                    buttonBlock.setVisibility(View.GONE);
                    // Both buttons are re-enabled here rather than waiting for the one-second
                    // delay from onClick.
                    buttonUnblock.setEnabled(true);
                    buttonBlock.setEnabled(true);
                    if (user != null) {
                        user.is_blocked = true;
                    }
                }
                break;

                case "Unblock User": {
                    Toast.makeText(getContext(), R.string.notify_msg_unblocked_successfully, Toast.LENGTH_LONG).show();
                    buttonUnblock.setVisibility(View.GONE);
                    buttonBlock.setVisibility(View.VISIBLE);
                    buttonUnblock.setEnabled(true);
                    buttonBlock.setEnabled(true);
                    if (user != null) {
                        user.is_blocked = false;
                    }
                    if (adapter != null) {
                        // Only a successful unblock resets the adapter, so the listing is rebuilt
                        // for the unblocked user.
                        adapter.reset();
                    }
                }
                break;

                default:
                    ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " onResponse : NO Tag found", true);
            }
        }
    }

    /**
     * Failure handling re-enables both buttons and leaves their visibility unchanged. A block
     * failure that is a CustomError.ScopeError opens a login prompt for the block feature, and any
     * other failure shows a try-again toast.
     */
    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        if (!ExtensionHelperKt.isAlive(this)) return;
        String tag = ExtensionHelperKt.apiTag(call);
        if(tag!=null) {
            switch (tag) {
                case "Block User":
                    buttonUnblock.setEnabled(true);
                    buttonBlock.setEnabled(true);
                    if (t instanceof CustomError.ScopeError) {
                        DialogHelper.showLoginPromptForFeatureAccess(requireActivity(), getString(R.string.notify_msg_feature_block_user));
                    } else {
                        Toast.makeText(getContext(), R.string.notify_msg_try_again_later, Toast.LENGTH_LONG).show();
                    }
                    break;

                case "Unblock User":
                    Toast.makeText(getContext(), R.string.notify_msg_try_again_later, Toast.LENGTH_LONG).show();
                    buttonUnblock.setEnabled(true);
                    buttonBlock.setEnabled(true);
                    break;

                default:
                    ExtensionHelperKt.log("BR-1006", "ProfileOverviewPage" + " onFailure: NO Tag found", true);
            }
        }
    }
}
