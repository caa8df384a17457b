/*
 * WorkManager worker that fetches the unread inbox for the current session, passes it to
 * MessageManager and posts a notification when new mail has arrived. schedule() starts or cancels
 * the recurring run based on preferences. doWork() waits on a latch for the asynchronous RedditApi
 * call and asks for a retry on timeout, interruption or cancellation. notifyNew() compares message
 * times with the stored created_utc of the last notified message, so the same mail is not
 * announced twice.
 */
package com.cysario.baconreader.services.workmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cysario.baconreader.InboxActivity;
import com.cysario.baconreader.NotificationsChannels;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.MessageManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Periodic check of the logged-in user's unread messages (interval from the "UpdateInterval"
 * setting). Unread mail updates MessageManager's flag, and new mail is announced with a
 * notification (id 1, which InboxActivity dismisses).
 */
public class CheckMessagesScheduler extends Worker {
    /**
     * Preference key for the created_utc of the newest message already notified; 0 until the first
     * notification.
     */
    private static final String LAST_NOTIFIED = "LastNotifiedMessageUtc";
    private static final int NOTIFICATION_ID = 1;

    public CheckMessagesScheduler(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * (Re)starts the periodic check, or cancels it when notifications are off or the interval is
     * "Never".
     */
    public static void schedule() {
        long interval = Preferences.getUpdateIntervalTime();
        WorkScheduler scheduler = new WorkScheduler(CheckMessagesScheduler.class);
        // An interval of zero or less counts as no schedule, the same as turning message
        // notifications off.
        if (!Preferences.getNotifyOnMessage() || interval <= 0) {
            scheduler.cancel();
            return;
        }
        scheduler.withRecurringInterval(interval, TimeUnit.MILLISECONDS).schedule();
    }

    @NonNull
    @Override
    public Result doWork() {
        // With no logged-in account there is nothing to check; success keeps WorkManager from
        // retrying.
        if (!SessionManager.hasCurrent()) return Result.success();

        final List<Message> unread = new ArrayList<>();
        // Single-element array because the anonymous listener can only capture effectively final
        // locals. The latch makes the listener's writes visible after await returns.
        final boolean[] failed = { false };
        final CountDownLatch done = new CountDownLatch(1);
        RedditApi.getMessages(getApplicationContext(), RedditApi.MT_UNREAD, null, null, 0, new Tasks.OnCompleteListener<Listing>() {
            @Override
            public void onComplete(Listing listing) {
                // A null listing leaves unread empty and still counts as a successful check.
                if (listing != null) unread.addAll(listing.getChildren(Message.class));
                done.countDown();
            }

            @Override
            public void onCancel(String errorOrNull) {
                failed[0] = true;
                done.countDown();
            }
        });
        try {
            // await returns false when neither callback arrives within one minute; retry lets
            // WorkManager run the worker again later.
            if (!done.await(1, TimeUnit.MINUTES)) return Result.retry();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        if (failed[0]) return Result.retry();

        // MessageManager gets every unread message, even when nothing new is notified below.
        MessageManager.receiveInbox(unread, false);
        notifyNew(unread);
        return Result.success();
    }

    /**
     * Notifies about unread messages newer than the last notified one; comment replies count only
     * with the "notifyOnOtherReply" setting.
     */
    private void notifyNew(List<Message> unread) {
        long lastNotified = Preferences.getPrefs().getLong(LAST_NOTIFIED, 0);
        Message newest = null;
        int count = 0;
        for (Message message : unread) {
            // new_message is a Boolean object; null counts as not new.
            boolean isNew = message.new_message != null && message.new_message;
            // Comment replies are skipped unless the "notify on other reply" setting is on.
            if (!isNew || (message instanceof Comment && !Preferences.getNotifyOnOtherReply())) continue;
            count++;
            // count covers every qualifying message, while newest keeps the latest created_utc; on
            // a tie the earlier message in the list wins.
            if (newest == null || message.created_utc > newest.created_utc) newest = message;
        }
        // Example: with 1000 stored and a newest message at 1200, the app notifies and stores
        // 1200. The next run with the same mail sees 1200 <= 1200 and stays silent. count can
        // still include older messages that were already announced.
        if (newest == null || newest.created_utc <= lastNotified) return;
        Preferences.getEditor().putLong(LAST_NOTIFIED, newest.created_utc).apply();

        Context context = getApplicationContext();
        NotificationsChannels.instance();
        Intent intent = new Intent(context, InboxActivity.class);
        intent.putExtra("type", "inbox");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // With a single message, the title names its author; the text always shows the newest
        // message's subject.
        String title = count == 1 ? "New message from " + newest.author : count + " new messages";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationsChannels.CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_nd_mail_orange)
                .setContentTitle(title)
                .setContentText(newest.subject)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(pending);
        // Bitmask of notification defaults; 0 turns off both default vibration and default lights.
        int defaults = 0;
        if (Preferences.getNotifyVibrate()) defaults |= NotificationCompat.DEFAULT_VIBRATE;
        if (Preferences.getNotifyFlashLED()) defaults |= NotificationCompat.DEFAULT_LIGHTS;
        builder.setDefaults(defaults);
        String ringtone = Preferences.getRingtone();
        // A null or empty ringtone setting leaves the notification without a custom sound.
        if (!TextUtils.isEmpty(ringtone)) builder.setSound(Uri.parse(ringtone));
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
