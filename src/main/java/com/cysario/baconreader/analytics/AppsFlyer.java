package com.cysario.baconreader.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Install-attribution events of the front page: first open, page views and the retention days.
 * The events go out through FlurryHelper; the first-open time is kept in prefs "appsflyer".
 */
public class AppsFlyer {

    private static final String PREFS = "appsflyer";
    private static final String KEY_FIRST_OPEN = "first_open";
    private static final String KEY_RETENTION_DAY = "retention_day";
    private static final int[] RETENTION_DAYS = {1, 3, 7, 14, 30};

    public static void start(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.contains(KEY_FIRST_OPEN)) {
            prefs.edit().putLong(KEY_FIRST_OPEN, System.currentTimeMillis()).apply();
            FlurryHelper.logEvent("af_first_open");
        }
        FlurryHelper.logEvent("af_app_open");
    }

    public static void logPageEvent(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("page", activity.getClass().getSimpleName());
        FlurryHelper.logEvent("af_page_view", params);
    }

    /**
     * Logs "af_retention_day_N" once for the highest retention day reached since the first open.
     */
    public static void logRetention(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        long firstOpen = prefs.getLong(KEY_FIRST_OPEN, System.currentTimeMillis());
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstOpen);
        int lastLogged = prefs.getInt(KEY_RETENTION_DAY, 0);
        int reached = 0;
        for (int day : RETENTION_DAYS) {
            if (days >= day) reached = day;
        }
        if (reached > lastLogged) {
            prefs.edit().putInt(KEY_RETENTION_DAY, reached).apply();
            FlurryHelper.logEvent("af_retention_day_" + reached);
        }
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
