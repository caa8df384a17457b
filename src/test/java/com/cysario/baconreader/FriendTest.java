package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.controls;
import static com.cysario.baconreader.JobUi.expandDrawer;
import static com.cysario.baconreader.JobUi.listMode;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.pick;
import static com.cysario.baconreader.JobUi.tapDrawer;
import static com.cysario.baconreader.JobUi.usersOnSite;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.UserList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BiConsumer;


/**
 * Jobs 10 and 11: befriend and unfriend an author from her profile, reached from her post's control bar; block her there
 * and unblock her from the Blocked users screen; remove a friend from the Friends screen. Each runs from the app's start
 * with no HTTPS call before it.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	@Test
	public void friendThenUnfriend() throws Exception {
		Activity main = listMode();
		controls(main, "My cat found the warmest spot").getChildAt(5).performClick(); // the overflow
		pick("Profile");
		Activity profile = next(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		waitFor("carol's profile", () -> {
			android.widget.TextView joined = profile.findViewById(R.id.profileJoinDate);
			return joined != null && joined.getText().toString().startsWith("Redditor as of");
		});
		assertEquals(View.VISIBLE, profile.findViewById(R.id.addFriendBtn).getVisibility());

		profile.findViewById(R.id.addFriendBtn).performClick();
		waitFor("carol a friend on the site", () -> usersOnSite(RedditApi::getMeFriends).contains("carol"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.removeFriendBtn).getVisibility());

		profile.findViewById(R.id.removeFriendBtn).performClick();
		waitFor("carol no longer a friend", () -> !usersOnSite(RedditApi::getMeFriends).contains("carol"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.addFriendBtn).getVisibility());
	}

	@Test
	public void blockThenUnblockFromBlockedUsers() throws Exception {
		Activity main = listMode();
		controls(main, "My cat found the warmest spot").getChildAt(5).performClick(); // the overflow
		pick("Profile");
		Activity profile = next(main);
		waitFor("carol's profile", () -> profile.findViewById(R.id.btn_block_user) != null && profile.findViewById(R.id.btn_block_user).isShown());
		profile.findViewById(R.id.btn_block_user).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("carol blocked on the site", () -> usersOnSite(RedditApi::getBlocked).contains("carol"));
		waitFor("the Unblock button", () -> profile.findViewById(R.id.btn_unblock_user).isShown());
		assertEquals(profile.getString(R.string.notify_msg_blocked_successfully), ShadowToast.getTextOfLatestToast());

		removeFromScreen(main, R.string.action_drawer_item_blocked_users, "pr_blocked_users", "carol", RedditApi::getBlocked,
				R.string.notify_msg_unblocked_successfully);
	}

	@Test
	public void removeFriendFromFriendsScreen() throws Exception {
		removeFromScreen(JobUi.launch().get(), R.string.action_drawer_item_friends, "pr_friends", "bob", RedditApi::getMeFriends,
				R.string.notify_msg_friend_removed_successfully);
	}

	/**
	 * Drawer: the Preferences group, then the row that opens the screen; there the user's row's action, until the site no
	 * longer lists the user (siteList) and the row is gone, with the app's toast.
	 */
	private static void removeFromScreen(Activity main, int drawerRow, String type, String name,
			BiConsumer<Context, TaskResult<UserList>> siteList, int toast) throws Exception {
		expandDrawer(main, main.getString(R.string.action_drawer_gr_preference));
		tapDrawer(main, main.getString(drawerRow));
		Activity screen = next(main);
		ListView list = authorList(screen, type);
		waitFor(name + " listed", () -> shownRow(list, name) != null);
		shownRow(list, name).findViewById(R.id.action).performClick();
		waitFor(name + " gone from the site's list", () -> !usersOnSite(siteList).contains(name));
		waitFor(name + "'s row gone", () -> shownRow(list, name) == null);
		assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	/** The list of the screen's tab of this type (pr_friends, pr_blocked_users). */
	private static ListView authorList(Activity screen, String type) {
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
			if (f.getArguments() != null && type.equals(f.getArguments().getString("type"))) return f.getView().findViewById(R.id.listView);
		throw new AssertionError("no " + type + " tab");
	}

	/** The list's shown row for this user, laid out as the screen lays it out, or null. */
	private static View shownRow(ListView list, String name) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView author = list.getChildAt(i).findViewById(R.id.author_name);
			if (author != null && name.equals(author.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}
}
