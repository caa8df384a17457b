/*
 * Wraps Android's info and error logging, drops null messages, uses the fixed "Diagnostics" tag
 * when none is given, and, when an object is passed, puts its simple class name and a dot before
 * the message.
 */
package com.cysario.baconreader;

import android.util.Log;

public class Diagnostics 
{
    public static boolean DEBUG;
    public static final String TAG = "Diagnostics";

    public static void i(String msg) {
        i(TAG, msg);
    }
    public static void i(String tag, String msg) {
        if(msg != null)
            Log.i(tag, msg);
    }
    public static void i(Object o, String msg) {
        i(o, TAG, msg);
    }
    public static void i(Object o, String tag, String msg) {
        if(msg != null) {
            // For a DrawerHandler instance and msg "x" this logs "DrawerHandler.x"; o must be
            // non-null or getClass() throws.
            String s = o.getClass().getSimpleName();
            Log.i(tag, s + "." + msg);
        }
    }
    public static void e(String msg) {
        e(TAG, msg);
    }
    public static void e(Object o, String msg) {
        e(o, TAG, msg);
    }
    public static void e(Object o, String tag, String msg) {
        if(msg != null) {
            String s = o.getClass().getSimpleName();
            Log.e(tag, s + "." + msg);
        }
    }
    public static void e(String tag, String msg) {
        if(msg != null) {
            Log.e(tag, msg);
        }
    }
}
