package com.cysario.baconreader;

import static com.cysario.baconreader.WriteUi.controls;
import static com.cysario.baconreader.WriteUi.listMode;
import static com.cysario.baconreader.WriteUi.next;
import static com.cysario.baconreader.WriteUi.pick;
import static com.cysario.baconreader.WriteUi.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.UserList;
import com.cysario.baconreader.reddit.UserListRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 10: befriend and unfriend an author from her profile, reached from her post's control bar. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		WriteUi.signIn("alice");
	}

	private static List<String> friendsOnSite() {
		try {
			TaskResult<UserList> result = new TaskResult<>();
			RedditApi.getMeFriends(RuntimeEnvironment.getApplication(), result);
			result.await();
			assertNull(result.error);
			List<String> names = new ArrayList<>();
			for (UserListRecord r : result.value.getChildren()) names.add(r.name);
			return names;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void friendThenUnfriend() throws Exception {
		Activity main = listMode();
		controls(main, "My cat found the warmest spot").getChildAt(5).performClick(); // the overflow
		pick("Profile");
		Activity profile = next(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		until("carol's profile", () -> {
			android.widget.TextView joined = profile.findViewById(R.id.profileJoinDate);
			return joined != null && joined.getText().toString().startsWith("Redditor as of");
		});
		assertEquals(View.VISIBLE, profile.findViewById(R.id.addFriendBtn).getVisibility());

		profile.findViewById(R.id.addFriendBtn).performClick();
		until("carol a friend on the site", () -> friendsOnSite().contains("carol"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.removeFriendBtn).getVisibility());

		profile.findViewById(R.id.removeFriendBtn).performClick();
		until("carol no longer a friend", () -> !friendsOnSite().contains("carol"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.addFriendBtn).getVisibility());
	}
}
