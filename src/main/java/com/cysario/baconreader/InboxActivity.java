/*
 * Hosts the inbox as tabbed pages. initPages builds one InboxPage per message category, adds a
 * mod-mail tab only for moderators, and selects the tab named by the type extra. Opening the
 * screen cancels notification 1. The compose menu item and the reply listener both start
 * ComposeMessageActivity, and only the reply listener passes the message.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cysario.baconreader.adapters.InboxHelper;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.Message;

import java.util.ArrayList;
import java.util.List;

public class InboxActivity extends PageActivity {
	
	public static final String EXTRA_TYPE = "type";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Activity.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}

	@Override
    protected void initPages() {
        setToolbarTitle(getString(R.string.inbox_title));
        // Same key as EXTRA_TYPE. It is matched against the tab types below; a missing or unknown
        // type leaves currentPage unchanged.
        String type = getIntent().getStringExtra("type");
        List<String> tabTypes = new ArrayList<>();

        // tabTypes and titles are filled in step, so each index pairs a page type with its tab
        // title; this order is the tab order.
        tabTypes.add("inbox");
        titles.add("ALL");
        tabTypes.add("messages");
        titles.add("MESSAGES");
        if (SessionManager.isMod()) {
            tabTypes.add("moderator");
            titles.add("MOD MAIL");
        }
        tabTypes.add("comments");
        titles.add("COMMENT REPLIES");
        tabTypes.add("selfreply");
        titles.add("POST REPLIES");
        tabTypes.add("mentions");
        titles.add("MENTIONS");
        tabTypes.add("sent");
        titles.add("SENT");

        for (String tabType : tabTypes) {
            PageFragment inboxPage = InboxPage.newInstance(tabType);
            pages.add(inboxPage);
            // The tab types are distinct literals, so at most one page matches.
            if (tabType.equals(type)) {
                currentPage = inboxPage;
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inbox, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_compose) {
			Intent intent = new Intent(this, ComposeMessageActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	InboxHelper.OnReplyMessageListener onReplyMessageListener = new InboxHelper.OnReplyMessageListener() {
		@Override
		public void onReply(Message message) {
			Intent intent = new Intent(InboxActivity.this, ComposeMessageActivity.class);
			// Passes the message being replied to under the "message" extra.
			intent.putExtra("message", message);
			InboxActivity.this.startActivity(intent);
		}
	};

}
