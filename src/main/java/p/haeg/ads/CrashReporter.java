/*
 * Keeps one stack trace per storage key in SdkStorage and sends it as a crash report built from an
 * AdRequestData. SDK crashes use "saved_exception_crash", and other crashes use "saved_a_crash";
 * reportPendingCrashes sends both. A trace is deleted from storage only after the server reports
 * success. At that point its text and send time go to "<key>_last" and "<key>_last_time", which
 * isNewCrash uses to hold back a repeat for a day.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.MibeFen;

import java.io.IOException;

import org.json.JSONException;

/**
 * Enum singleton. It stores crash stack traces in SdkStorage and sends them as crash
 * reports.
 */
public enum CrashReporter {
    INSTANCE;

    /**
     * Stores the trace under key and sends it at once. I/O exceptions are neither stored nor sent,
     * and neither are repeats within a day for keys other than "saved_exception_crash".
     */
    public void reportCrash(Exception exception, String key, ErrorType adType, String tag, AdRequestData data) {
        if (shouldSaveCrash(exception, key)) {
            sendSavedCrash(key, adType, tag, data);
        }
    }

    public final boolean isIoException(Exception exception) {
        return exception instanceof IOException;
    }

    /**
     * Traces judged not to be SDK crashes are stored under "saved_a_crash" without checks, and the
     * method returns false. SDK traces go through shouldSaveCrash under "saved_exception_crash".
     * Nothing is sent here.
     */
    public boolean saveCrash(Exception exception) {
        if (!isMibeFenCrash(exception)) {
            SdkStorage.get().putString("saved_a_crash", AppUtils.stackTraceToString(exception));
            return false;
        }
        return shouldSaveCrash(exception, "saved_exception_crash");
    }

    public final void sendCrashReport(String key, ErrorType errorType, String tag, AdRequestData data) {
        try {
            data.setTag(tag);
            data.setAdType(errorType);
            // On success, the sent trace is copied to "<key>_last" with the current time and the
            // pending entry is removed. On failure, or if toJson throws, the trace stays stored.
            CrashReportRequest request = new CrashReportRequest(data.toJson(), HttpDefaultSuccess.class, (result, message, body) -> {
                if (result == ResultStatus.SUCCESS && key != null) {
                    SdkStorage.get().putString(key + "_last", SdkStorage.get().getString(key, ""));
                    SdkStorage.get().putLong(key + "_last_time", System.currentTimeMillis());
                    SdkStorage.get().remove(key);
                }
            });
            RequestManager.getInstance().requestAd(request);

        } catch (JSONException ignored) {
        }
    }

    public void reportPendingCrashes(AdRequestData data) {
        sendSavedCrash("saved_exception_crash", ErrorType.SDK_CRASH, "crash", data);
        sendSavedCrash("saved_a_crash", ErrorType.APP_CRASH, "app_crash", data);
    }

    /**
     * Scans the stack of the cause's cause for a class under either of the two checked package
     * prefixes. An exception with no cause, or whose cause has none, counts as an SDK crash.
     */
    public final boolean isMibeFenCrash(Exception exception) {
        Throwable throwable = exception.getCause();
        if (throwable != null && throwable.getCause() != null) {
            for (StackTraceElement aElement : throwable.getCause().getStackTrace()) {
                if (aElement.getClassName().startsWith("p.haeg.w") || aElement.getClassName().startsWith("com.mibefen")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean shouldSaveCrash(Exception exception, String key) {
        if (isIoException(exception)) {
            return false;
        }
        String stackTrace = AppUtils.stackTraceToString(exception);
        if (!isNewCrash(key, stackTrace)) {
            return false;
        }
        SdkStorage.get().putString(key, stackTrace);
        return true;
    }

    /**
     * Example: a trace containing the "<key>_last" text that was sent at time T counts as new only
     * once more than 24*60*60*1000 = 86,400,000 ms have passed since T. The check uses contains,
     * so the stored text only needs to appear inside the new trace.
     */
    public final boolean isNewCrash(String key, String stackTrace) {
        if (key.equals("saved_exception_crash")) {
            return true;
        } else {
            String savedCrash = SdkStorage.get().getString(key + "_last", null);
            if (savedCrash != null && stackTrace.contains(savedCrash)) {
                long lastSavedTime = SdkStorage.get().getLong(key + "_last_time", 0L);
                return System.currentTimeMillis() - lastSavedTime > 24 * 60 * 60 * 1000;
            }
            return true;
        }
    }

    public final void sendSavedCrash(String key, ErrorType errorType, String tag, AdRequestData data) {
        if (MibeFen.getContext() == null) {
            return;
        }
        String savedCrash = SdkStorage.get().getString(key, null);
        if (savedCrash == null) {
            // With no stored trace, the two crash types stop here. Any other ErrorType still goes
            // on to send.
            if (errorType == ErrorType.SDK_CRASH || errorType == ErrorType.APP_CRASH) {
                return;
            }
        }
        if (data == null) {
            data = new AdRequestData("", null);
        }
        // The stored trace, passed through safeSubstring with bounds 0 and 3000, is sent as the
        // query id.
        data.setQueryId(AppUtils.safeSubstring(savedCrash, 0, 3000));
        sendCrashReport(key, errorType, tag, data);
    }

}
