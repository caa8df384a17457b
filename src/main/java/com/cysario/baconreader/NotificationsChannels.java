/*
 * A lazily created singleton that registers the app's notification channels on Android O and
 * later: download media, cake day and messages. The first instance() call runs create with the
 * application context. The isInit flag makes later create calls do nothing. After creating the
 * channels, create deletes the Widgets channel if it exists. The channel id constants are public
 * so code that posts notifications can target the same ids.
 */
package com.cysario.baconreader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class NotificationsChannels {
    /**
     * Built on the first instance() call and reused afterwards.
     */
    private static NotificationsChannels self;

    /**
     * Stays false below Android O; once set, create no longer registers anything.
     */
    private boolean isInit = false;

    /**
     * These strings are passed as channel ids to the NotificationChannel constructor.
     */
    public static final String CHANNEL_MESSAGES = "Messages";
    public static final String CHANNEL_DOWNLOAD_MEDIA = "Download media";
    public static final String CHANNEL_CAKE_DAY = "Cake day";
    /**
     * Used only by delete, which removes this channel.
     */
    private static final String CHANNEL_WIDGET = "Widgets";
    /**
     * The platform's default notification sound, shared by the messages and download channels.
     */
    private static final Uri DEFAULT_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    private NotificationsChannels() {
        create(BaconReader.getApplication());
    }

    public static NotificationsChannels instance() {
        if (self == null) {
            self = new NotificationsChannels();
        }

        return self;
    }

    public void create(Context context) {
        // Notification channel APIs exist only from API 26, so on older devices nothing is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!isInit) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(download(context));
                notificationManager.createNotificationChannel(cakeDay(context));
                notificationManager.createNotificationChannel(messages(context));

                // Runs after the three channels are created and removes the Widgets channel only
                // when it is present.
                delete(notificationManager);


                isInit = true;
            }
        }
    }

    private void delete(NotificationManager notificationManager) {
        if(notificationManager.getNotificationChannel(CHANNEL_WIDGET) != null) {
            notificationManager.deleteNotificationChannel(CHANNEL_WIDGET);
        }
    }

    private NotificationChannel messages(Context context) {
        String name = context.getString(R.string.label_notification_channel_messages_title);
        String description = context.getString(R.string.label_notification_channel_messages_description);
        NotificationChannel channel = new NotificationChannel(CHANNEL_MESSAGES, name, NotificationManager.IMPORTANCE_DEFAULT);

        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setSound(DEFAULT_SOUND, null);
        // Vibration timings in milliseconds, alternating off and on and starting with a 100 ms
        // delay.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        return channel;
    }

    private NotificationChannel download(Context context) {
        String name = context.getString(R.string.label_notification_channel_download_title);
        String description = context.getString(R.string.label_notification_channel_download_description);
        // Uses IMPORTANCE_LOW, while the messages and cake day channels use IMPORTANCE_DEFAULT.
        NotificationChannel channel = new NotificationChannel(CHANNEL_DOWNLOAD_MEDIA, name, NotificationManager.IMPORTANCE_LOW);

        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setSound(DEFAULT_SOUND, null);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        return channel;
    }

    /**
     * Sets only lights, with no description, sound or vibration pattern.
     */
    private NotificationChannel cakeDay(Context context) {
        String name = context.getString(R.string.label_notification_channel_cakeday_title);
        NotificationChannel channel = new NotificationChannel(CHANNEL_CAKE_DAY, name, NotificationManager.IMPORTANCE_DEFAULT);

        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);

        return channel;
    }
}
