/*
 * Wraps the Flurry analytics agent for the app. init records the Application and key, installs a
 * crash handler, applies the CCPA opt-out read from ConsentManager and builds the agent; it must
 * run first, because the session calls pass the stored Application to FlurryAgent. Event methods
 * forward straight to FlurryAgent and echo to logcat while logging is on. Session start and stop
 * share a static flag and a set of per-activity keys, so one Flurry session spans several
 * activities. Uncaught exceptions go through reportThrowable, the session is then closed, and the
 * earlier default handler still runs.
 */
package com.cysario.baconreader.analytics;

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

    private static final String TAG = "FlurryHelper";

    private static String flurry_key;
    private static Application application;

    /**
     * True between the onStartSession and onEndSession calls made here; it keeps a second start or
     * stop from reaching FlurryAgent.
     */
    private static boolean sessionStarted;
    /**
     * Keys of activities that started and have not yet stopped, each the class name followed by
     * hashCode(). An empty set means no activity holds the session open.
     */
    private static HashSet<String> alst = new HashSet<>();
    /**
     * Never reassigned in the shown code, so both the agent's own logging and the logcat echoes
     * below stay on.
     */
    private static boolean isFlurryLogEnabled = true;

    public static void init(Application application, String flurry_key) {

        FlurryHelper.flurry_key = flurry_key;
        FlurryHelper.application = application;

        Log.d(TAG, "Flurry Release:" + FlurryAgent.getReleaseVersion() + " Agent:" + FlurryAgent.getAgentVersion());

        // The handler's field initializer reads the current default handler before this call
        // replaces it, so crashes still reach the handler installed before init.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());

        alst.clear();

        // The same opt-out value is applied to the agent directly and passed to the builder, both
        // before the agent is built.
        boolean optOutStatusForFlurry = ConsentManager.Companion.getInstance().getConsentOptOutStatus(FlurryHelper.application);
        Log.d(TAG, "Consent CCPA Opt-Out for flurry: " + optOutStatusForFlurry);
        FlurryAgent.setDataSaleOptOut(optOutStatusForFlurry);

        // Configure Flurry
        new FlurryAgent.Builder()
        .withLogEnabled(isFlurryLogEnabled)
        .withLogLevel(Log.VERBOSE)
        .withDataSaleOptOut(optOutStatusForFlurry)
        .withCaptureUncaughtExceptions(true)
        .withContinueSessionMillis(3 * 60 * 1000L)
        .build(application, FlurryHelper.flurry_key);

    }

    /**
     * The event always reaches FlurryAgent; only the debug line depends on the flag.
     */
    public static void logEvent(String eventName) {

        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }

        FlurryAgent.logEvent(eventName);
    }

    public static void logTimedEvent(String eventName) {

        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }

        FlurryAgent.logEvent(eventName, true);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {

        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName + ", params=" + parameters);
        }

        FlurryAgent.logEvent(eventName, parameters);
    }

    /**
     * Opens a timed event with parameters that stays open until endTimedEvent gets the same name;
     * the logcat echo prints the name only.
     */
    public static void logTimedEvent(String eventName, Map<String, String> parameters) {

        if (shouldLogFlurryEvent()) {
            Log.d(TAG, "FlurryEvent: " + eventName);
        }

        FlurryAgent.logEvent(eventName, parameters, true);
    }

    /**
     * Unlike the other event calls, this writes no logcat line.
     */
    public static void endTimedEvent(String eventName) {

        FlurryAgent.endTimedEvent(eventName);
    }

    private static boolean shouldLogFlurryEvent() {

        return isFlurryLogEnabled;
    }

    public static void terminate() {

        // A null activity bypasses the open-activity check, so any open session ends; clearing the
        // set then drops activities that never stopped.
        stopFlurrySession(null);
        alst.clear();
    }

    public static void startFlurrySession(Activity activity) {

        boolean shouldStartSession = true;
        String actv = null;

        if (activity != null) {
            actv = activity.getClass().getName() + activity.hashCode();
        }

        // A session opens only when none is open and either no activity is given or none is
        // tracked. Example: A starts, so the session opens and the set is {A}; B then starts, so
        // the set becomes {A, B} and no second session opens.
        if (sessionStarted || (actv != null && alst.size() != 0))
            shouldStartSession = false;

        if (shouldStartSession) {
            sessionStarted = true;
            FlurryAgent.onStartSession(application);

            Log.d(TAG, "Starting Flurry Session");
        }

        // Added after the check, so the first activity sees an empty set and opens the session.
        if (actv != null)
            alst.add(actv);
    }

    public static void stopFlurrySession(Activity activity) {

        String actv = null;

        boolean shouldStopSession = true;

        if (activity != null) {
            actv = activity.getClass().getName() + activity.hashCode();
        }

        // Removed before the check. Stopping A with {A, B} leaves {B} and the session open;
        // stopping B next empties the set and ends it.
        if (actv != null) {
            alst.remove(actv);
        }

        // A null activity skips the set check and ends any open session whatever is still tracked.
        if (!sessionStarted || (actv != null && alst.size() != 0))
            shouldStopSession = false;

        if (shouldStopSession) {
            sessionStarted = false;

            FlurryAgent.onEndSession(application);
            Log.d(TAG, "Stopping Flurry Session");
        }
    }


    private static final void reportThrowable(Throwable e, boolean fatal, String info) {

        try {

            Vector<Throwable> causes = new Vector<Throwable>();

            Throwable he = e;

            // Adds each link before stepping to its cause, stopping when getCause returns null.
            // Index 0 is e; the last index, added after the loop, is the root cause.
            for (Throwable at; (at = he.getCause()) != null; he = at)
                causes.add(he);

            causes.add(he);

            final String manufactor = Build.MODEL, release = Build.VERSION.RELEASE; //debug info

            int size = causes.size();

            // report the outermost cause whose trace touches the app's own classes
            for (int si = size - 1; si >= 0; si--) {

                // Walks from the root cause outward, so the first one reported is the deepest
                // cause whose trace has an app frame; e at index 0 is reported even without one.
                // Example: e wrapping a library exception gives [e, lib], so lib is skipped and e
                // is reported.
                he = causes.elementAt(si);

                String dtl = "", posm = "";
                boolean own = false;
                StackTraceElement ste[] = he.getStackTrace();

                // Keeps the top frame and every app frame with the package prefix stripped, and
                // collapses each run of other frames into one "\n..." marker. For example, frames
                // lib, lib, app, lib give " \nat lib\n... \nat app\n...".
                for (int i = 0; i < ste.length; i++) {
                    boolean blm = ste[i].getClassName().startsWith("com.cysario.baconreader.");
                    own |= blm;

                    if (i == 0 || blm) {
                        dtl += " \nat " + ste[i].toString().replace("com.cysario.baconreader.", "");
                    } else if (!dtl.endsWith("\n...")) {
                        dtl += "\n...";
                    }
                }

                if (si > 0 && !own)
                    continue;

                at:
                {

                    String lbl = null, msg = null;

                    msg = he.getMessage();

                    if (msg == null)
                        msg = "";
                    try {

                        lbl = he.getClass().getName() + dtl;

                        //debug info
                        posm = manufactor + '|' + release;
                        posm += '|';
                        if (info != null) posm += info;
                        // Produces model|release|info|message, with info empty when null; message
                        // "boom" without info gives "model|release||boom".
                        posm += '|' + msg;

                        FlurryAgent.onError(
                                fatal ? "uncaught_error" : "internal_error", lbl, posm);

                        // Leaves the block after a successful report, skipping the fallback
                        // onError below.
                        break at;

                    } catch (Exception hhe) {
                        hhe.printStackTrace();
                        FlurryAgent.onError("uncaught_error", hhe.toString(), "DEAD");
                    }

                    // Reached only when building or sending the report threw; e is then reported
                    // by its toString with "DEAD".
                    FlurryAgent.onError(fatal ? "uncaught_error" : "internal_error", e.toString(), "DEAD");
                }

                // Stops after the first cause handled, so one throwable yields at most one main
                // report.
                break;
            }
        } catch (Exception hee) {
            // A failure during the walk reports that failure and then e by its toString, both with
            // "DEAD".
            hee.printStackTrace();
            FlurryAgent.onError("uncaught_error", hee.toString(), "DEAD");
            FlurryAgent.onError(fatal ? "uncaught_error" : "internal_error", e.toString(), "DEAD");
        }
    }

    static class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captures the default handler present at construction, which may be null.
         */
        private Thread.UncaughtExceptionHandler def_ueh =
                Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public final void uncaughtException(Thread t, Throwable ex) {
            try {
                // With a null activity this opens a session only if none is open, so the report
                // goes out within a session.
                startFlurrySession(null);
                reportThrowable(ex, true, null);
            } finally {
                // Runs even if reporting throws: the session is closed first, then the crash
                // passes to the previous handler if one was captured.
                terminate();
                if (def_ueh != null) {
                    def_ueh.uncaughtException(t, ex);
                }
            }
        }
    }
}
