package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.data.SessionManager;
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
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(RuntimeEnvironment.getApplication());
	}

	/** The tab's list; the user swipes to it. */
	private static ListView page(Activity inbox, String title, String type) {
		ViewPager pager = inbox.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i);
		}
		for (Fragment f : ((FragmentActivity) inbox).getSupportFragmentManager().getFragments()) {
			if (f instanceof InboxPage && type.equals(f.getArguments().getString("type"))) return f.getView().findViewById(R.id.listView);
		}
		throw new AssertionError("no tab " + title);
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
		int row = rows(list).indexOf(subject);
		View view = list.getAdapter().getView(row, null, list);
		view.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		String wanted = RuntimeEnvironment.getApplication().getString(entry);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View item = items.getAdapter().getView(i, null, items);
			if (ReadSteps.textsOf(item).contains(wanted)) {
				items.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + wanted);
	}

	@Test
	public void inboxTabsAndReadState() throws Exception {
		// bob mentions carol under spammer's post
		SignIn.as("bob", "bob-pass");
		TaskResult<CommentResponse> mention = new TaskResult<>();
		RedditApi.comment(RuntimeEnvironment.getApplication(), "t3_n3old", "Ask u/carol about it.", mention);
		assertNull(mention.await().error);

		SignIn.as("carol", "carol-pass");
		Activity front = ReadSteps.launch();
		ReadSteps.tapDrawer(front, "Inbox");
		Activity inbox = ReadSteps.next(front);
		assertTrue(inbox instanceof InboxActivity);

		ListView all = page(inbox, "ALL", "inbox");
		ReadSteps.waitFor("the inbox", () -> rows(all).contains("About time.")); // bob's reply to carol's post
		assertTrue(rows(all).toString(), rows(all).contains("From the north pier.")); // bob's reply to carol's comment

		// mark unread, then read again: the site's unread list follows
		menu(all, "About time.", R.string.menu_mark_unread_title);
		ReadSteps.waitFor("unread on the site", () -> {
			try {
				return unreadOnSite().contains("t1_e1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		menu(all, "About time.", R.string.menu_mark_read_title);
		ReadSteps.waitFor("read on the site", () -> {
			try {
				return !unreadOnSite().contains("t1_e1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the other tabs load when the user swipes to them
		ListView mentions = page(inbox, "MENTIONS", "mentions");
		ReadSteps.waitFor("mentions", () -> rows(mentions).contains("Ask u/carol about it."));
		assertEquals(1, rows(mentions).size());
		ListView sent = page(inbox, "SENT", "sent");
		ReadSteps.waitFor("sent", () -> rows(sent).contains("Moderator invite"));
		assertEquals(1, rows(sent).size());
	}
}
