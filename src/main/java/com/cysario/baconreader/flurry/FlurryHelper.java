/*
 * Wraps FlurryAgent behind static methods. init stores the Application and key, installs a crash
 * handler, applies the CCPA opt-out from ConsentManager and builds the agent; it must run before
 * any session call, because those calls pass the stored application. The event methods print a
 * debug line and then forward to FlurryAgent. startFlurrySession and stopFlurrySession count
 * activities in a shared set and a sessionStarted flag, so onStartSession and onEndSession fire
 * once per run of visible activities. On a crash, UEH reports the most app-relevant throwable in
 * the cause chain, ends the session and then hands over to the previous handler.
 */
package com.cysario.baconreader.flurry;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.cysario.baconreader.consents.ConsentManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class FlurryHelper {

    private static final String TAG = FlurryHelper.class.getSimpleName();
    private static Application application;
    private static String flurry_key;
    private static boolean sessionStarted;
    private static HashSet<String> activeActivities = new HashSet<String>();

    /**
     * Gates both the agent's own logging and the local debug lines. Nothing in this class
     * reassigns it, so it stays true.
     */
    private static boolean isFlurryLogEnabled = true;

    public static void init(Application app, String key) {
        flurry_key = key;
        application = app;

        Log.d(TAG, "Flurry Release:" + FlurryAgent.getReleaseVersion()
                + " Agent:" + FlurryAgent.getAgentVersion());
        // new UEH() is evaluated before setDefaultUncaughtExceptionHandler runs, so the handler
        // captures whichever handler was the default before it and can delegate to it.
        Thread.setDefaultUncaughtExceptionHandler(new UEH());
        activeActivities.clear();

        // CCPA Consent - opt-out flag
        boolean isCCPAOptOut = ConsentManager.Companion.getInstance().getConsentOptOutStatus(application);
        Log.d(TAG,"Consent CCPA Opt-Out for flurry: " + isCCPAOptOut);
        FlurryAgent.setDataSaleOptOut(isCCPAOptOut);

        new FlurryAgent.Builder()
                .withLogEnabled(isFlurryLogEnabled)
                .withLogLevel(Log.VERBOSE)
                .withDataSaleOptOut(isCCPAOptOut)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(180000L) // 3 min
                .build(application, flurry_key);
    }

    /**
     * The flag only suppresses the debug line; the event is forwarded to FlurryAgent either way.
     */
    public static void logEvent(String eventName) {
        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }
        FlurryAgent.logEvent(eventName);
    }

    /**
     * Passing true marks the event as timed; endTimedEvent with the same name closes it.
     */
    public static void logTimedEvent(String eventName) {
        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }
        FlurryAgent.logEvent(eventName, true);
    }

    public static void logEvent(String eventName, Map<String, String> map) {
        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }
        FlurryAgent.logEvent(eventName, map);
    }

    public static void logTimedEvent(String eventName, Map<String, String> map) {
        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }
        FlurryAgent.logEvent(eventName, map, true);
    }

    public static void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }

    private static boolean shouldLogFlurryEvent() {
        return isFlurryLogEnabled;
    }

    /**
     * Passing null makes stopFlurrySession end a started session no matter how many activities are
     * still registered.
     */
    public static void terminate() {
        stopFlurrySession(null);
        activeActivities.clear();
    }

    static class UEH implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler def_ueh;

        public UEH() { this.def_ueh = Thread.getDefaultUncaughtExceptionHandler(); }

        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            // Order matters: a session is opened so the error can be recorded, the session is
            // ended, and only then is the previous handler called.
            try {
                startFlurrySession(null);
                reportThrowable(e, true, null);
            } finally {
                terminate();
                if (def_ueh != null) {
                    def_ueh.uncaughtException(t, e);
                }
            }
        }
    }

    /**
     * An activity's ID is its class name plus its hashCode, e.g. "a.b.MainActivity" + 12345 gives
     * "a.b.MainActivity12345". A null activity starts the session whenever none is running. A real
     * activity starts it only when the set is empty. Adding an ID that is already in the HashSet
     * has no effect.
     */
    public static void startFlurrySession(Activity activity) {
        String activityID = null;

        if (activity != null) {
            activityID = activity.getClass().getName() + activity.hashCode();
        }

        if (!sessionStarted && (activityID == null || activeActivities.size() == 0)) {
            sessionStarted = true;
            FlurryAgent.onStartSession(application);
            Log.d(TAG, "Starting Flurry Session");
        }

        if (activityID != null) activeActivities.add(activityID);
    }

    public static void stopFlurrySession(Activity activity) {
        String activityID = null;

        if (activity != null) {
            activityID = activity.getClass().getName() + activity.hashCode();
        }

        // The ID is removed before the emptiness check. With {A, B} registered, stopping A leaves
        // {B} and the session goes on; stopping B leaves {} and ends it.
        if (activityID != null) activeActivities.remove(activityID);

        if (sessionStarted && (activityID == null || activeActivities.size() == 0)) {
            sessionStarted = false;
            FlurryAgent.onEndSession(application);
            Log.d(TAG, "Stopping Flurry Session");
        }
    }

    /**
     * Collects the cause chain from outermost to root, then walks from the root outward. Each
     * trace keeps the first frame and frames under the app package, with the prefix stripped, and
     * folds each run of other frames into one "\n...". A cause with no app frame is skipped unless
     * it is the outermost (i == 0). The first throwable that qualifies is reported, then break
     * stops. For example, with e wrapping root c, c is reported if it has an app frame; otherwise
     * e is.
     */
    private static final void reportThrowable(Throwable e, boolean fatal, String tag) {

        try {
            Vector<Throwable> v = new Vector<Throwable>();
            Throwable t = e;

            while (t.getCause() != null) { v.add(t); t = t.getCause(); }
            v.add(t);

            int i = v.size() - 1;

            String model = Build.MODEL;
            String version = Build.VERSION.RELEASE; // android build version

            for (; i >= 0; i--) {
                t = v.elementAt(i);
                StackTraceElement[] tl = t.getStackTrace();
                String trace = "";
                boolean app_found = false;

                for (int j = 0; j < tl.length; j++) {
                    boolean app_trace = tl[j].getClassName().startsWith("com.cysario.baconreader.");
                    app_found |= app_trace;
                    if (j == 0 || (app_trace)) {
                        trace += " \nat " + (tl[j].toString().replace("com.cysario.baconreader.", ""));
                    } else {
                        if (!trace.endsWith("\n...")) { trace += "\n..."; }
                    }
                }

                if (i > 0 && !app_found) continue;

                String msg = t.getMessage();
                if (msg == null) msg = "";
                String kind = t.getClass().getName() + trace;
                // info has the form model|release|tag|message, with empty fields for a null tag or
                // message.
                String info = model + "|" + version + "|" + ((tag != null) ? tag : "");
                info += "|" + msg;

                FlurryAgent.onError(fatal ? "uncaught_error" : "internal_error", kind, info);
                break;
            }

        } catch (Exception ex) {
            // If building the report throws, both the new exception and the original are still
            // sent, with "DEAD" as their info.
            ex.printStackTrace();
            FlurryAgent.onError("uncaught_error", ex.toString(), "DEAD");
            FlurryAgent.onError(fatal ? "uncaught_error" : "internal_error", e.toString(), "DEAD");
        }
    }
}
