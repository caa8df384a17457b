/*
 * Routes java.util.logging output from one named logger to Android logcat. The static block turns
 * off parent handlers, so records are not also passed to the root logger's handlers. It lets the
 * logger accept every level and attaches a single LogcatHandler, which drops records below FINE.
 * The logConfig and logSevere helpers log at CONFIG and SEVERE, which the handler prints as
 * Log.DEBUG and Log.ERROR under one fixed tag.
 */
package p.haeg.ads;

import android.util.Log;

import java.util.WeakHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class AdLogger {

    public static final Logger logger = Logger.getLogger("com.mibefen.sdk");
    public static final LogcatHandler logHandler = new LogcatHandler();

    static {
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logHandler.setLevel(Level.FINE);
        LogManager.getLogManager().addLogger(logger);
        // Goes through attachHandler so that running this setup again does not add a second copy
        // of the handler.
        attachHandler(logger, logHandler);
    }

    public static void ignoreFlag(String message, boolean flag) {
    }

    public static void ignoreFlagSevere(String message, boolean flag) {
    }

    public static void logConfig(String message) {
        logConfig(message, null);
    }

    public static void logSevere(String message) {
        logSevere(message, null);
    }

    public static void logConfig(String message, Throwable thrown) {
        logger.log(Level.CONFIG, message, thrown);
    }

    public static void logSevere(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }

    /**
     * Compares each existing handler with equals; LogcatHandler does not override equals, so for
     * it this is an identity check.
     */
    public static void attachHandler(Logger logger, Handler handler) {
        for (Handler h : logger.getHandlers()) {
            if (h.equals(handler)) {
                return;
            }
        }
        logger.addHandler(handler);
    }

    public static void ignoreException(Exception e) {
    }

    public static void ignoreThrowable(Throwable e) {
    }

    public static final class LogcatHandler extends Handler {

        /**
         * Maps each standard java.util.logging level to an android.util.Log priority. Levels not
         * in the map, such as custom levels, fall back to VERBOSE in publish.
         */
        public static final WeakHashMap<Level, Integer> levelPriorities = new WeakHashMap<>(7);

        static {
            levelPriorities.put(Level.FINEST, Log.VERBOSE);
            levelPriorities.put(Level.FINER, Log.VERBOSE);
            levelPriorities.put(Level.FINE, Log.VERBOSE);
            levelPriorities.put(Level.CONFIG, Log.DEBUG);
            levelPriorities.put(Level.INFO, Log.INFO);
            levelPriorities.put(Level.WARNING, Log.WARN);
            levelPriorities.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void publish(LogRecord record) {
            // isLoggable applies the handler's FINE level and any filter, so FINER and FINEST
            // records stop here even though the logger accepts them.
            if (isLoggable(record)) {
                int priority = Log.VERBOSE;

                if (levelPriorities.containsKey(record.getLevel())) {
                    priority = levelPriorities.get(record.getLevel());
                }
                // Uses the raw message, so record parameters are not formatted in, and a null
                // message prints as "null". For example, a SEVERE record with an exception prints
                // the message, a newline and the stack trace at Log.ERROR.
                String message = record.getMessage() + "\n";
                Throwable thrown = record.getThrown();
                if (thrown != null) {
                    message += Log.getStackTraceString(thrown);
                }
                Log.println(priority, "[MibeFenSDK]", message);
            }
        }

        @Override
        public void flush() {

        }

        @Override
        public void close() {
            // empty
        }
    }
}
