/*
 * Robolectric tests for work that system broadcasts start. A boot broadcast must lead to a
 * new-message notification and an account anniversary notification. An install-referrer broadcast
 * must switch the analytics key. Each test starts with fresh tasks and no signed-in session, and
 * waitForNotification polls the shadow notification manager for one channel.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.CommentResponse;
import com.cysario.baconreader.reddit.RedditApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8/20 background work: the boot broadcast reschedules the message check and the cake-day notice; the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
	private Context context;
	private NotificationManager notifications;

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		context = RuntimeEnvironment.getApplication();
		// Sessions persist between tests, so any signed-in account is logged out before the test
		// and again after it.
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(context);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void signOut() {
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(context);
	}

	private Notification waitForNotification(String channel) throws InterruptedException {
		// A one-element array lets the lambda store the match, since a captured local variable
		// must be effectively final.
		Notification[] found = { null };
		JobUi.waitFor("a notification on " + channel, 20, () -> {
			// When several notifications share the channel, the last one in the list is kept.
			for (Notification n : shadowOf(notifications).getAllNotifications())
				if (channel.equals(n.getChannelId())) found[0] = n;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void afterBootTheMessageCheckAnnouncesNewMail() throws Exception {
		SignIn.as("bob", "bob-pass");
		// One account sends the other a message and then signs out, so the recipient's session is
		// the one the message check runs for.
		TaskResult<CommentResponse> sent = new TaskResult<>();
		RedditApi.compose(context, null, null, "Harbour prints", "Would you sell a print?", "alice", sent);
		sent.await();
		assertNull(sent.error);
		SessionManager.logoutAll(context);
		SignIn.as("alice", "alice-pass");

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // → BootReceiver → CheckMessagesScheduler
		// (from Android 8 the channel, not the Ringtone setting, gives the sound: NotificationCompat drops it)
		Notification mail = waitForNotification(NotificationsChannels.CHANNEL_MESSAGES);
		// The notification body carries the message's subject.
		assertEquals("Harbour prints", shadowOf(mail).getContentText().toString());
		String title = shadowOf(mail).getContentTitle().toString(); // alice may have other unread mail on the site
		// The title depends on the unread count: a single message names its sender, and more than
		// one gives a count.
		assertTrue(title, title.equals("New message from bob") || title.endsWith(" new messages"));
		// the notice opens the inbox
		assertEquals(InboxActivity.class.getName(), shadowOf(mail.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void afterBootTheCakeDayIsAnnounced() throws Exception {
		// The account signed in here has its anniversary today, three years on, as the expected
		// texts show.
		SignIn.as("dave", "dave-pass"); // the stand-in's account made three years ago today
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Notification cake = waitForNotification(NotificationsChannels.CHANNEL_CAKE_DAY);
		assertEquals("Happy cake day, dave!", shadowOf(cake).getContentTitle().toString());
		assertEquals("3 years on reddit today", shadowOf(cake).getContentText().toString());
		assertEquals(ProfileActivity.class.getName(), shadowOf(cake.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void installReferrerCampaignSelectsItsKeys() throws Exception {
		// Before any referrer arrives, the store key is in use.
		assertEquals(Keys.STORE_FLURRY_KEY, Keys.getFlurryKey());
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dstore%26utm_campaign%3DQLink_Spring"));
		// Idling the main looper delivers the broadcast before the key is checked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Keys.QLINK_FLURRY_KEY, Keys.getFlurryKey());
		Preferences.removeKey("FLURRY_KEY"); // Preferences keeps the first test's context, so its values outlive this test
		Preferences.removeKey("PSM_AD_PRODUCT_NAME");
	}
}
