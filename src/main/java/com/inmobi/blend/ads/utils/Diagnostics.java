package com.inmobi.blend.ads.utils;

import android.util.Log;

/**
 * Logging for the ads library. A null message is dropped rather than logged.
 */
public class Diagnostics {
    public static void d(String tag, String msg) {
        if (msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (msg != null) {
            Log.e(tag, msg);
        }
    }
}
