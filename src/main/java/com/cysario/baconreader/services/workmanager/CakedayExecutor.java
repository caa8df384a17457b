/*
 * Posts a notification when today, in UTC, is the anniversary of the current account's creation,
 * at most once per account and year. The account name and creation time come from SessionManager.
 * The year of the last notification is kept in Preferences under a key that ends with the
 * username, so each account keeps its own record. Tapping the notification opens that user's
 * ProfileActivity.
 */
package com.cysario.baconreader.services.workmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cysario.baconreader.NotificationsChannels;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.ProfileActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.SessionManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows a "cake day" notification once a year on the anniversary (UTC) of the current account's
 * creation.
 */
public class CakedayExecutor {
    /**
     * Key prefix; the username is appended, e.g. "CakeDayShownYear_" plus the account name.
     */
    private static final String LAST_SHOWN = "CakeDayShownYear_";
    private static final int NOTIFICATION_ID = 2;

    private final Context context;

    public CakedayExecutor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void show() {
        String username = SessionManager.getUsername();
        long createdUtc = SessionManager.getCreatedUtc();
        if (username == null || createdUtc <= 0) return;

        Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // createdUtc is in seconds, so it is scaled to the milliseconds Calendar expects.
        created.setTimeInMillis(createdUtc * 1000L);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = today.get(Calendar.YEAR);
        int years = year - created.get(Calendar.YEAR);
        // years < 1 skips the creation year itself. The day is clamped to the current month's
        // length, so an account made on 29 Feb gets its notification on 28 Feb in a non-leap year
        // (min(29, 28) = 28).
        if (years < 1
                || today.get(Calendar.MONTH) != created.get(Calendar.MONTH)
                || today.get(Calendar.DAY_OF_MONTH) != Math.min(created.get(Calendar.DAY_OF_MONTH),
                        today.getActualMaximum(Calendar.DAY_OF_MONTH))
                || Preferences.getPrefs().getInt(LAST_SHOWN + username, 0) == year) {
            return;
        }
        // The year is stored before posting, so any later call on the same day returns at the
        // check above.
        Preferences.getEditor().putInt(LAST_SHOWN + username, year).apply();

        NotificationsChannels.instance();
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_USER, username);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so a second notification
        // reuses the PendingIntent with the new username extra.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationsChannels.CHANNEL_CAKE_DAY)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Happy cake day, " + username + "!")
                .setContentText(years + (years == 1 ? " year" : " years") + " on reddit today")
                .setAutoCancel(true)
                .setContentIntent(pending);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
