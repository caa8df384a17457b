package com.cysario.baconreader.data;

import android.content.Context;
import android.content.Intent;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.services.workmanager.CheckMessagesScheduler;

import java.util.HashMap;
import java.util.List;

public class MessageManager {
	
	public static final String INTENT_NEWMESSAGE = "com.cysario.baconreader.NEW_MESSAGE";
	private static Context context = BaconReader.getApplication();
	private static Boolean markOnInbox;
	
	public static void setNewMessages(boolean value) {
		Preferences.setNewMessages(value);
		context.sendBroadcast(new Intent(INTENT_NEWMESSAGE));
	}
	
	public static boolean getNewMessages() {
		return Preferences.getNewMessages();
	}
	
	public static void checkNow() {
		setNewMessages(false);
		CheckMessagesScheduler.schedule();
	}

	public static void receiveInbox(List<Message> listing, boolean inboxOpened) {
		int unread = countUnread(listing);
		boolean value = unread > 0;
		setNewMessages(value);
		
		if (value && inboxOpened) {
			onInboxOpened();
		}
	}

	public static int countUnread(List<Message> listing) {
		int count = 0;
		for (Message message : listing) {
			if (message.new_message) count++;
		}
		return count;
	}
	
	private static void onInboxOpened() {
		if (markOnInbox != null) {
			MessageManager.markIfRequired();
		} else {
			RedditApi.getMePrefs(context, new Tasks.OnCompleteListener<HashMap<String, Object>>(true) {
				
				@Override
				public void onComplete(HashMap<String, Object> settings) {
					Object markRead = settings.get("mark_messages_read");
					if (markRead != null && markRead instanceof Boolean) {
						MessageManager.markOnInbox = (Boolean)markRead;
						MessageManager.markIfRequired();
					}
				}

				@Override
				public void onCancel(String message) {}
			});
		}
	}

	private static void markIfRequired() {
		if (markOnInbox) {
			RedditApi.readAllMessages(context);
			MessageManager.setNewMessages(false);
		}
	}

	public static void onWentToBackground() {
		markOnInbox = null;
	}

}
