/*
 * Keeps a process-wide list of live BaconReaderActivity instances in creation order. Their
 * onCreate and onDestroy feed it, and the switcher task reads its contents and size to tell when
 * activities have gone or come back.
 */
package com.cysario.baconreader;

import android.util.Log;

import java.util.ArrayList;

public class ActivityStackSession {
    private static final boolean debug = true;
    private static final String TAG = "activity_stack_session";
    /**
     * This is the one shared static list, and getStack hands out this same object rather than a
     * copy.
     */
    private static ArrayList<BaconReaderActivity> activityStack = new ArrayList<>();

    public static void add(BaconReaderActivity activity) {
        activityStack.add(activity);
        if (debug) Log.d(TAG, activity.getClass().getSimpleName() + " has been added");
    }

    public static void remove(BaconReaderActivity activity) {
        boolean contains = activityStack.contains(activity);
        if (contains) {
            // Removes the first entry equal to the activity. Removing one that is absent only
            // logs.
            activityStack.remove(activityStack.indexOf(activity));
        }
        if (debug) {
            if (contains) {
                Log.d(TAG, activity.getClass().getSimpleName() + " has been removed");
            } else {
                Log.d(TAG, activity.getClass().getSimpleName() + " has not been found in activity stack to be removed");
            }
        }
    }

    public static ArrayList<BaconReaderActivity> getStack() {
        return activityStack;
    }

    public static int getSize() {
        return activityStack.size();
    }
}
