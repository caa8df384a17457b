/*
 * Timber tree that forwards logs to Firebase Crashlytics. Verbose and debug entries are dropped,
 * and every other message is added to the crash log. A throwable logged at warn or error level is
 * also recorded as a non-fatal exception, while throwables at other levels are not. The
 * constructor turns collection on when the tree is created.
 */
package com.cysario.baconreader;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

class CrashReportingTree extends Timber.Tree {

    FirebaseCrashlytics firebaseCrashlytics;

    public CrashReportingTree() {
        super();
        firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
    }

    @Override protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE ||
            priority == Log.DEBUG) { return; }

        FirebaseCrashlytics.getInstance().log(message);

        if (t != null) {
            if (priority == Log.ERROR) { FirebaseCrashlytics.getInstance().recordException(t); }
            else if (priority == Log.WARN) { FirebaseCrashlytics.getInstance().recordException(t); }
        }
    }
}
