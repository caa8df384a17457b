/*
 * Tests writing messages as the signed-in alice. The inbox is reached through the drawer, messages
 * are sent from the compose screen's menu, and each result is checked against the site's own
 * message listings fetched through RedditApi. Inbox rows are found by Message subject, and tapping
 * a row opens an alert dialog whose entries are tapped by their string text. The blocking test
 * follows the drawer to Blocked users, then removes the block through the API so the site is as
 * before.
 */
package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.idle;
import static com.cysario.baconreader.JobUi.next;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 8 (writing): compose a message and reply to one from the inbox; block the sender, who then shows under Blocked users. */
@RunWith(RobolectricTestRunner.class)
public class MessagesWriteTest {

	/**
	 * Runs before every test: resets the task state and signs in as alice; signIn signs out any
	 * earlier session first.
	 */
	@Before
	public void signIn() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn("alice");
	}

	/**
	 * Starts the launcher activity, taps the drawer's Inbox row and builds the activity it
	 * started, failing unless it is an InboxActivity.
	 */
	private static Activity inbox() throws Exception {
		Activity main = JobUi.launch().get();
		JobUi.tapDrawer(main, "Inbox");
		Activity inbox = next(main);
		assertEquals(InboxActivity.class, inbox.getClass());
		return inbox;
	}

	/** Subjects (or bodies) of what the site lists for the signed-in user under message/{where}. */
	private static List<String> onSite(String where, boolean bodies) {
		// Fetches up to 100 entries of message/where and blocks on the result; any exception
		// becomes an AssertionError, so callers inside lambdas need no throws clause.
		try {
			TaskResult<Listing> result = new TaskResult<>();
			RedditApi.getMessages(RuntimeEnvironment.getApplication(), where, null, null, 100, result);
			result.await();
			List<String> out = new ArrayList<>();
			for (Message m : result.value.getChildren(Message.class)) out.add(bodies ? m.body : m.subject);
			return out;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void composeToBob() throws Exception {
		Activity inbox = inbox();
		shadowOf(inbox).clickMenuItem(R.id.action_compose);
		Activity compose = next(inbox);
		((EditText) compose.findViewById(R.id.messageTo)).setText("bob ");
		((EditText) compose.findViewById(R.id.messageSubject)).setText("Harbour video");
		((EditText) compose.findViewById(R.id.messageText)).setText("Here is the link you asked for.");
		shadowOf(compose).clickMenuItem(R.id.action_send);
		// Sending finishes the compose screen, so polling isFinishing waits for the reply; the
		// toast and the sent listing then confirm delivery.
		waitFor("sent", compose::isFinishing);
		assertEquals("Message delivered", ShadowToast.getTextOfLatestToast());
		assertTrue(onSite("sent", false).contains("Harbour video"));
	}

	/**
	 * Index of the first Message row with exactly this subject, or -1; rows that are not Message
	 * objects are skipped.
	 */
	private static int row(ListView list, String subject) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Message && subject.equals(((Message) adapter.getItem(i)).subject)) return i;
		return -1;
	}

	/** Taps the message's row, then the entry of the menu it opens. */
	private static void menu(ListView list, String subject, int entry) {
		// Expects the subject to be listed, since row's index is passed to getView; callers wait
		// for the row first.
		list.getAdapter().getView(row(list, subject), null, list).performClick();
		// The dialog's entry is matched by its resolved string text among the dialog list's rows.
		JobUi.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), RuntimeEnvironment.getApplication().getString(entry));
		idle();
	}

	@Test
	public void replyToBobsMessage() throws Exception {
		Activity inbox = inbox();
		// The ALL tab lists messages of type inbox.
		ListView all = JobUi.inboxTab(inbox, "ALL", "inbox");
		waitFor("the inbox", () -> row(all, "Photo question") >= 0);
		// Reply starts the compose screen; only the body is typed, and it is looked for among the
		// bodies of sent messages.
		menu(all, "Photo question", R.string.menu_reply_title);
		Activity compose = next(inbox);
		((EditText) compose.findViewById(R.id.messageText)).setText("Yes, credit me in the title.");
		shadowOf(compose).clickMenuItem(R.id.action_send);
		waitFor("sent", compose::isFinishing);
		assertTrue(onSite("sent", true).contains("Yes, credit me in the title."));
	}

	@Test
	public void blockSenderShownUnderBlockedUsers() throws Exception {
		Activity inbox = inbox();
		ListView all = JobUi.inboxTab(inbox, "ALL", "inbox");
		waitFor("the inbox", () -> row(all, "Moderator invite") >= 0);
		menu(all, "Moderator invite", R.string.menu_block_user_title);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the block; the wait then polls the site's blocked list rather than the screen.
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("carol blocked on the site", () -> JobUi.usersOnSite(RedditApi::getBlocked).contains("carol"));

		// drawer: open the Preferences group, then its "Blocked users" row
		Activity main = JobUi.launch().get();
		// The Blocked users row is tapped only after the Preferences group is expanded.
		JobUi.expandDrawer(main, main.getString(R.string.action_drawer_gr_preference));
		JobUi.tapDrawer(main, main.getString(R.string.action_drawer_item_blocked_users));
		Activity blockedScreen = next(main);
		ListView blockedList = blockedUsersList(blockedScreen);
		// Polls until carol is listed; rowOf treats a list without an adapter as having no rows
		// while the page loads.
		waitFor("carol listed", () -> rowOf(blockedList, "carol") >= 0);

		// put things back through the site's API (the list's Unblock button answers on the web client's
		// own thread under the test runner, see the report)
		TaskResult<com.cysario.baconreader.reddit.UserThing> carol = new TaskResult<>();
		// Looks up carol's account id, which is needed to remove the relationship by its t2_ name.
		RedditApi.getUserAbout(RuntimeEnvironment.getApplication(), "carol", carol);
		carol.await();
		TaskResult<Void> unblocked = new TaskResult<>();
		// Removes the enemy relationship with an empty first argument, so the site no longer
		// blocks carol; the assertion below checks that.
		RedditApi.removeRelationship(RuntimeEnvironment.getApplication(), "", "t2_" + carol.value.data.id, "enemy", unblocked);
		unblocked.await();
		assertTrue(!JobUi.usersOnSite(RedditApi::getBlocked).contains("carol"));
	}

	/**
	 * Finds the fragment whose arguments carry the blocked-users type; fragments without arguments
	 * are skipped.
	 */
	private static ListView blockedUsersList(Activity screen) {
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
			if (f.getArguments() != null && "pr_blocked_users".equals(f.getArguments().getString("type"))) return f.getView().findViewById(R.id.listView);
		throw new AssertionError("no Blocked users tab");
	}

	private static int rowOf(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof com.cysario.baconreader.reddit.UserListRecord
					&& name.equals(((com.cysario.baconreader.reddit.UserListRecord) adapter.getItem(i)).name)) return i;
		return -1;
	}
}
