/*
 * Static helpers for the ads library: an emptiness check for lists, a key-sorted text dump of a
 * Bundle, and checks for whether the app's process is in the foreground and the screen is
 * interactive.
 */
package com.inmobi.blend.ads.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.List;
import java.util.TreeSet;

public class Utils {

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The bundle's entries as "key=value" pairs in key order, e.g. "{a=1, b=2}".
     */
    public static String logBundleSortedData(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        // A TreeSet orders the keys, so the same bundle always prints the same way.
        for (String key : new TreeSet<>(bundle.keySet())) {
            // A length above 1 means an entry already follows the opening brace and a separator is
            // needed; an empty bundle gives "{}".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    /**
     * True when this app's process is running at foreground importance.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the system service or a process list, the app is reported as not in the
        // foreground.
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process whose name equals the package name counts, so another process of
            // the same app with a different name does not.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager this gives false; otherwise it is the device's interactive state.
        return powerManager != null && powerManager.isInteractive();
    }
}
