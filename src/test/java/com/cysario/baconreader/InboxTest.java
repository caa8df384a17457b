package com.cysario.baconreader;

import android.app.Activity;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cysario.baconreader.reddit.CommentResponse;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8: drawer "Inbox" → the inbox tabs; a message marked unread and read again. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		JobUi.signIn(null);
	}

	/** Subject (messages) or body (comments) of each row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemViewType(i) == 3) {
				Message m = (Message) adapter.getItem(i);
				rows.add(m instanceof com.cysario.baconreader.reddit.Comment ? m.body : m.subject);
			}
		}
		return rows;
	}

	/** What the site has unread for the signed-in user. */
	private static List<String> unreadOnSite() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TaskResult<Listing> result = new TaskResult<>();
		RedditApi.getMessages(context, "unread", null, null, 100, result);
		result.await();
		List<String> names = new ArrayList<>();
		for (Message m : result.value.getChildren(Message.class)) names.add(m.name);
		return names;
	}

	/** Taps the message's row, then the menu entry. */
	private static void menu(ListView list, String subject, int entry) {
		list.getAdapter().getView(rows(list).indexOf(subject), null, list).performClick();
		JobUi.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), RuntimeEnvironment.getApplication().getString(entry));
	}

	@Test
	public void inboxTabsAndReadState() throws Exception {
		// bob mentions carol under spammer's post
		SignIn.as("bob", "bob-pass");
		TaskResult<CommentResponse> mention = new TaskResult<>();
		RedditApi.comment(RuntimeEnvironment.getApplication(), "t3_n3old", "Ask u/carol about it.", mention);
		assertNull(mention.await().error);

		SignIn.as("carol", "carol-pass");
		Activity front = JobUi.launch().get();
		JobUi.tapDrawer(front, "Inbox");
		Activity inbox = JobUi.next(front);
		assertTrue(inbox instanceof InboxActivity);

		ListView all = JobUi.inboxTab(inbox, "ALL", "inbox");
		JobUi.waitFor("the inbox", () -> rows(all).contains("About time.")); // bob's reply to carol's post
		assertTrue(rows(all).toString(), rows(all).contains("From the north pier.")); // bob's reply to carol's comment
		JobUi.checkTabRow((PageActivity) inbox);

		// mark unread, then read again: the site's unread list follows
		menu(all, "About time.", R.string.menu_mark_unread_title);
		JobUi.waitFor("unread on the site", () -> {
			try {
				return unreadOnSite().contains("t1_e1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		menu(all, "About time.", R.string.menu_mark_read_title);
		JobUi.waitFor("read on the site", () -> {
			try {
				return !unreadOnSite().contains("t1_e1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the other tabs load when the user swipes to them
		ListView mentions = JobUi.inboxTab(inbox, "MENTIONS", "mentions");
		JobUi.waitFor("mentions", () -> rows(mentions).contains("Ask u/carol about it."));
		assertEquals(1, rows(mentions).size());
		ListView sent = JobUi.inboxTab(inbox, "SENT", "sent");
		JobUi.waitFor("sent", () -> rows(sent).contains("Moderator invite"));
		assertEquals(1, rows(sent).size());
	}
}
