/*
 * Buffers ad events in a cache file, one JSON object per line, and uploads them in batches to a
 * stage or a production endpoint, chosen by a stored preference. All file work runs on one
 * single-thread executor. Restoring the line count, appending events, and sending then trimming
 * the file therefore run in the order they were queued and never overlap. track appends a line and
 * starts a send once the counted lines reach the collect limit. A send posts at most the first
 * SEND_LIMIT lines, wrapped in device data from the subclass, and drops those lines from the file
 * after a successful response.
 */
package com.milelix.adusage;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracker of ad usage. Hides all details of storing events and sending it to server.
 */
public abstract class AdUsageTracker {

    private static final String URL_STAGE = "https://sta-ads-au.tracker.example/mss/adUsage";
    private static final String URL_PRODUCTION = "https://ads-au.tracker.example/mss/adUsage";
    /**
     * Number of cached lines at which track starts a send on its own.
     */
    private static final int COLLECT_LIMIT = 20;
    /**
     * Most lines put into one request body; after a successful response the same number of leading
     * lines is removed from the file.
     */
    private static final int SEND_LIMIT = 40;
    /**
     * Preference key that keeps stage mode across tracker instances.
     */
    private static final String PREF_STAGE_MODE = "ad_usage_stage_mode";

    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * A single worker thread means a send task reads the cache file while no track task is writing
     * to it; tasks queued later wait until the send finishes.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final File cacheFile;

    /**
     * In-memory count of lines in the cache file. It starts at 0 and is filled in by the restore
     * task. It is volatile because executeSendEvents reads it on caller threads while the worker
     * thread updates it.
     */
    private volatile int cacheSize = 0;
    private boolean isStageMode;
    /**
     * Set when a send task is queued and cleared at the end of that task, so at most one send task
     * is pending at a time.
     */
    private volatile boolean sendingExecuted = false;

    protected AdUsageTracker(SharedPreferences prefs, File cacheFile) {
        this.prefs = prefs;
        this.cacheFile = cacheFile;
        log("create");
        isStageMode = prefs.getBoolean(PREF_STAGE_MODE, false);
        log("isStageMode restored " + isStageMode);

        if (cacheFile.exists()) {
            // This task is queued first in the constructor, so it runs before any track or send
            // task and the count starts from the lines already on disk.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)))) {
                        int linesCount = 0;

                        while (true) {
                            String line = reader.readLine();

                            if (line != null) {
                                linesCount++;
                            } else {
                                break;
                            }
                        }

                        log("cache size restored " + linesCount);
                        cacheSize += linesCount;
                    } catch (IOException e) {
                        log("restore cache size failed", e);
                    }
                }
            });
        }
    }

    /**
     * Gates the pretty-printed event and request-body logging, which costs an extra render and
     * parse of each body.
     */
    protected abstract boolean isLoggingEnabled();

    /**
     * Returning true cancels a send before any task is queued; the events stay cached for a later
     * trigger.
     */
    protected abstract boolean noNetworkConnection();

    protected abstract void log(String message, Throwable e);

    /**
     * Called once per queued send, on the thread that calls executeSendEvents. mssId, appVersion,
     * carrier, advertisingId and limitAdTrackingEnabled are left out of the body when empty.
     */
    protected abstract CoreSendingData createCoreSendingData();

    private void log(String message) {
        log(message, null);
    }

    /**
     * Switches between the stage and the production server for sending events.
     * Events collected so far are sent before the switch.
     */
    public void setStageMode(boolean value) {
        // executeSendEvents reads the URL while isStageMode still holds the old value, so a send
        // queued here goes to the old server. If it is cancelled, the events later go to the new
        // one.
        if (isStageMode != value) {
            executeSendEvents("stage mode changed");

            isStageMode = value;
            prefs.edit().putBoolean(PREF_STAGE_MODE, isStageMode).apply();
        }
    }

    /**
     * Save event to JSON cache file
     */
    public void track(Event event) {
        // The event is turned into text on the caller's thread, so later changes to the Event
        // object do not reach the stored line.
        final String eventJsonString = event.toJsonString();

        if (isLoggingEnabled()) {
            try {
                // Re-parsing only serves the indented log output; if parsing fails, the raw string
                // is still stored.
                log("track:\n" + new JSONObject(eventJsonString).toString(4));
            } catch (JSONException e) {
                log("track: json is bad", e);
            }
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opens in append mode when the file exists. The newline below ends each
                    // event, so the line count equals the event count.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile, cacheFile.exists())));
                    writer.write(eventJsonString);
                    writer.newLine();
                    writer.close();

                    // Counted only after the write and close succeed; a failed write leaves the
                    // count unchanged.
                    cacheSize++;
                    log("saved, cache size = " + cacheSize);

                    // For example, with 19 lines cached the 20th write makes the count 20 and
                    // starts a send. If a send is already pending, each later track tries again,
                    // because the count stays at or above the limit.
                    if (cacheSize >= COLLECT_LIMIT) {
                        // Runs on the worker thread, so the send task is queued behind any track
                        // tasks already waiting.
                        executeSendEvents("collected events >= " + String.valueOf(COLLECT_LIMIT));
                    }
                } catch (IOException e) {
                    log("open or write cache file failed", e);
                }
            }
        });
    }

    /**
     * Starts a send for any non-zero count, under the same guards as automatic sends.
     */
    public void forceSend() {
        executeSendEvents("force");
    }

    /**
     * Synchronized so that checking and setting sendingExecuted, and reading the URL, happen as
     * one step for caller and worker threads. The guards run in order: empty cache, send already
     * pending, no connection.
     */
    private synchronized void executeSendEvents(String whyExecute) {
        log("send events executed (" + whyExecute + ")");

        if (cacheSize == 0) {
            log("send events execution cancelled, nothing for send");
        } else if (sendingExecuted) {
            log("send events execution cancelled, already executed");
        } else if (noNetworkConnection()) {
            log("send events execution cancelled, no connection");
        } else {
            sendingExecuted = true;

            // The URL and the device data are fixed when the task is queued, not when it runs.
            String url = isStageMode ? URL_STAGE : URL_PRODUCTION;
            final CoreSendingData coreSendingData = createCoreSendingData();

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The body is streamed from the cache file each time writeTo runs. The
                        // logging path and the HTTP call each read it, and both see the same lines
                        // because tasks that append run only after this one.
                        RequestBody requestBody = new RequestBody() {
                            @Override
                            public MediaType contentType() {
                                return MediaType.parse("application/json; charset=utf-8");
                            }

                            @Override
                            public void writeTo(BufferedSink bufferedSink) throws IOException {
                                // Each field ends with a comma because the events array always
                                // follows last, so no comma is left trailing.
                                bufferedSink.writeUtf8("{");
                                bufferedSink.writeUtf8("\"guId\":\"" + coreSendingData.guId + "\",");
                                bufferedSink.writeUtf8("\"olaId\":\"" + coreSendingData.olaId + "\",");

                                if (!TextUtils.isEmpty(coreSendingData.mssId)) {
                                    bufferedSink.writeUtf8("\"mssId\":\"" + coreSendingData.mssId + "\",");
                                }

                                bufferedSink.writeUtf8("\"platform\":\"" + coreSendingData.platform + "\",");
                                bufferedSink.writeUtf8("\"adSdkVersion\":\"" + coreSendingData.adSdkVersion + "\",");

                                if (!TextUtils.isEmpty(coreSendingData.appVersion)) {
                                    bufferedSink.writeUtf8("\"appVersion\":\"" + coreSendingData.appVersion + "\",");
                                }

                                if (!TextUtils.isEmpty(coreSendingData.carrier)) {
                                    bufferedSink.writeUtf8("\"carrier\":\"" + coreSendingData.carrier + "\",");
                                }

                                if (!TextUtils.isEmpty(coreSendingData.advertisingId)) {
                                    bufferedSink.writeUtf8("\"advertisingId\":\"" + coreSendingData.advertisingId + "\",");
                                }

                                if (!TextUtils.isEmpty(coreSendingData.limitAdTrackingEnabled)) {
                                    bufferedSink.writeUtf8("\"limitAdTrackingEnabled\":\"" + coreSendingData.limitAdTrackingEnabled + "\",");
                                }

                                bufferedSink.writeUtf8("\"version\":\"" + coreSendingData.version + "\",");
                                bufferedSink.writeUtf8("\"manufacturer\":\"" + coreSendingData.manufacturer + "\",");
                                bufferedSink.writeUtf8("\"devname\":\"" + coreSendingData.devname + "\",");
                                bufferedSink.writeUtf8("\"events\":");
                                bufferedSink.writeUtf8("[");

                                BufferedReader reader = null;

                                try {
                                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));

                                    int writtenLines = 0;

                                    // Copies lines until the file ends or SEND_LIMIT lines are
                                    // written, separating them with commas. Each line is already
                                    // an object from toJsonString; for example, 45 cached lines
                                    // send the first 40.
                                    while (true) {
                                        String line = reader.readLine();

                                        if (line != null && writtenLines < SEND_LIMIT) {
                                            if (writtenLines > 0) {
                                                bufferedSink.writeUtf8(",");
                                            }

                                            bufferedSink.writeUtf8(line);
                                            writtenLines++;
                                        } else {
                                            break;
                                        }
                                    }

                                    reader.close();
                                } catch (IOException e) {
                                    log("open cache file failed", e);

                                    if (reader != null) {
                                        reader.close();
                                    }
                                }

                                bufferedSink.writeUtf8("]");
                                bufferedSink.writeUtf8("}");
                            }
                        };

                        if (isLoggingEnabled()) {
                            log("send to " + url);

                            // Renders the body into memory so it can be parsed and logged without
                            // using the network.
                            Buffer buffer = new Buffer();
                            requestBody.writeTo(buffer);

                            try {
                                JSONObject requestBodyJson = new JSONObject(buffer.readUtf8());
                                // Splits the indented text into log messages. Before adding a line
                                // that would bring a part to 4000 characters, the part is flushed.
                                // The first message has no suffix, middle parts are marked
                                // "(continue)", and when there was more than one part the last is
                                // marked "(end)".
                                StringTokenizer tokenizer = new StringTokenizer(requestBodyJson.toString(4), "\n");
                                StringBuilder logPartBuilder = new StringBuilder(4000);
                                boolean notFirstMessage = false;

                                while (tokenizer.hasMoreTokens()) {
                                    String line = tokenizer.nextToken();

                                    if (logPartBuilder.length() + line.length() >= 4000) {
                                        log("request body" + (notFirstMessage ? " (continue)" : "") + ":" + logPartBuilder.toString());
                                        notFirstMessage = true;
                                        logPartBuilder.setLength(0);
                                    }

                                    logPartBuilder.append("\n").append(line);
                                }

                                if (logPartBuilder.length() > 0) {
                                    log("request body" + (notFirstMessage ? " (end)" : "") + ":" + logPartBuilder.toString());
                                }

                                // Counts the actions among the events in the body; other actions
                                // count only toward total.
                                int total = 0;
                                int requests = 0;
                                int impressions = 0;
                                int clicks = 0;
                                int closes = 0;
                                JSONArray eventsJsonArray = requestBodyJson.optJSONArray("events");

                                if (eventsJsonArray != null) {
                                    total = eventsJsonArray.length();

                                    for (int index = 0; index < eventsJsonArray.length(); index ++) {
                                        switch (eventsJsonArray.getJSONObject(index).optString("action")) {
                                            case "request":
                                                requests ++;
                                                break;
                                            case "impression":
                                                impressions ++;
                                                break;
                                            case "click":
                                                clicks++;
                                                break;
                                            case "close":
                                                closes++;
                                                break;
                                        }
                                    }
                                }

                                log(String.format(Locale.US, "requests = %d, impressions = %d, clicks = %d, closes = %d, total = %d", requests, impressions, clicks, closes, total));
                            } catch (JSONException e) {
                                log("request body json is bad", e);
                            }
                        }

                        // The request body is built by writeTo here again, reading the cache file
                        // a second time when logging is on.
                        Response response = httpClient
                                .newCall(
                                        new Request.Builder()
                                                .url(url)
                                                .post(requestBody)
                                                .build()
                                )
                                .execute();

                        // On success, the file is rewritten without its first SEND_LIMIT lines:
                        // the rest is copied to a ".tmp" file beside it, which then replaces it.
                        if (response.isSuccessful()) {
                            log("send events successful");

                            BufferedReader reader = null;
                            BufferedWriter writer = null;

                            try {
                                File tmp = new File(cacheFile.getAbsolutePath() + ".tmp");
                                reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));
                                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp)));
                                int skippedLines = 0;

                                while (true) {
                                    String line = reader.readLine();

                                    if (line == null) {
                                        break;
                                    } else {
                                        // skippedLines ends as min(lines in the file, SEND_LIMIT).
                                        // With 45 lines, 40 are skipped and 5 copied, so the count
                                        // goes from 45 to 5. With 25 lines, all 25 are skipped and
                                        // the file ends empty.
                                        if (skippedLines < SEND_LIMIT) {
                                            skippedLines++;
                                        } else {
                                            writer.write(line);
                                            writer.newLine();
                                        }
                                    }
                                }

                                reader.close();
                                writer.close();

                                // cacheSize is lowered only when both the delete and the rename
                                // report success.
                                if (cacheFile.delete() && tmp.renameTo(cacheFile)) {
                                    cacheSize -= skippedLines;

                                    log("sent events removed, cache size = " + cacheSize);
                                } else {
                                    log("remove sent events failed");
                                }
                            } catch (IOException e) {
                                log("remove sent events failed", e);

                                if (reader != null) {
                                    reader.close();
                                }
                                if (writer != null) {
                                    writer.close();
                                }
                            }
                        } else {
                            // A non-success status leaves the file and the count unchanged, so the
                            // same events go out on the next send.
                            log("send events failed" + response.code() + ":" + response.message());
                        }

                        response.close();
                    } catch (Exception e) {
                        log("send events failed", e);
                    }

                    // Cleared after every outcome, including exceptions caught above, so later
                    // triggers can queue a new send.
                    sendingExecuted = false;
                }
            });
        }
    }

    /**
     * Data for each request, written as top-level string fields of the body ahead of the events
     * array.
     */
    public static final class CoreSendingData {
        public String guId;
        public String olaId;
        public String mssId;
        public String platform;
        public String adSdkVersion;
        public String appVersion;
        public String carrier;
        public String advertisingId;
        public String limitAdTrackingEnabled;
        public String version;
        public String manufacturer;
        public String devname;
    }

    /**
     * One tracked event. It becomes a single cache line and one element of a request's events
     * array; empty fields are left out.
     */
    public static final class Event {
        public String action;
        public String sessionId;
        public String adPlacement;
        public String adProvider;
        public String adPublisher;
        public String adSite;
        public String latitude;
        public String longitude;
        public String adUrl;
        /**
         * Unix time in seconds, taken when the Event object is created, not when it is tracked.
         */
        private final String time = String.valueOf(System.currentTimeMillis() / 1000);
        public final ArrayList<Parameter> parameters = new ArrayList<>();
        public final ArrayList<Enhancement> enhancements = new ArrayList<>();

        /**
         * Every non-empty field is appended with a trailing comma, and the last comma is trimmed
         * at the end. For example, an event with only action "click" gives
         * {"action":"click","time":"<seconds>"}. Parameters form the "targetParms" object, and
         * enhancements form an array of objects with enhanceParam, enhanceValue and source.
         */
        private String toJsonString() {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append("{");

            if (!TextUtils.isEmpty(action)) {
                resultBuilder.append("\"action\":\"").append(escape(action)).append("\",");
            }

            if (!TextUtils.isEmpty(sessionId)) {
                resultBuilder.append("\"sessionId\":\"").append(escape(sessionId)).append("\",");
            }

            if (!TextUtils.isEmpty(adPlacement)) {
                resultBuilder.append("\"adPlacement\":\"").append(escape(adPlacement)).append("\",");
            }

            if (!TextUtils.isEmpty(adProvider)) {
                resultBuilder.append("\"adProvider\":\"").append(escape(adProvider)).append("\",");
            }

            if (!TextUtils.isEmpty(adPublisher)) {
                resultBuilder.append("\"adPublisher\":\"").append(escape(adPublisher)).append("\",");
            }

            if (!TextUtils.isEmpty(adSite)) {
                resultBuilder.append("\"adSite\":\"").append(escape(adSite)).append("\",");
            }

            if (!TextUtils.isEmpty(time)) {
                resultBuilder.append("\"time\":\"").append(time).append("\",");
            }

            if (!TextUtils.isEmpty(latitude)) {
                resultBuilder.append("\"latitude\":\"").append(escape(latitude)).append("\",");
            }

            if (!TextUtils.isEmpty(longitude)) {
                resultBuilder.append("\"longitude\":\"").append(escape(longitude)).append("\",");
            }

            if (!TextUtils.isEmpty(adUrl)) {
                resultBuilder.append("\"adUrl\":\"").append(escape(adUrl)).append("\",");
            }

            if (parameters.size() > 0) {
                resultBuilder.append("\"targetParms\":{");

                for (Parameter parameter : parameters) {
                    resultBuilder.append("\"").append(escape(parameter.key)).append("\":\"").append(escape(parameter.value)).append("\",");
                }

                // The list is not empty here, so this removes the comma after the last key-value
                // pair before the object is closed.
                if (resultBuilder.charAt(resultBuilder.length() - 1) == ',') {
                    resultBuilder.deleteCharAt(resultBuilder.length() - 1);
                }

                resultBuilder.append("},");
            }

            if (enhancements.size() > 0) {
                resultBuilder.append("\"enhancements\":[");

                for (Enhancement enhancement : enhancements) {
                    resultBuilder.append("{");
                    resultBuilder.append("\"enhanceParam\":\"").append(escape(enhancement.key)).append("\",");
                    resultBuilder.append("\"enhanceValue\":\"").append(escape(enhancement.value)).append("\",");
                    resultBuilder.append("\"source\":\"").append(escape(enhancement.source)).append("\"");
                    resultBuilder.append("},");
                }

                // Removes the comma after the last enhancement object before the array is closed.
                if (resultBuilder.charAt(resultBuilder.length() - 1) == ',') {
                    resultBuilder.deleteCharAt(resultBuilder.length() - 1);
                }

                resultBuilder.append("],");
            }

            // time is never empty, so at least one field comes before this and there is always a
            // final comma to trim.
            if (resultBuilder.charAt(resultBuilder.length() - 1) == ',') {
                resultBuilder.deleteCharAt(resultBuilder.length() - 1);
            }

            resultBuilder.append("}");

            return resultBuilder.toString();
        }

        /**
         * JSONObject.quote returns the escaped text wrapped in quotes, and the substring strips
         * them. String.valueOf turns a null field into the text "null".
         */
        private static String escape(String value) {
            String quoted = JSONObject.quote(String.valueOf(value));
            return quoted.substring(1, quoted.length() - 1);
        }

        /**
         * A key-value pair written into "targetParms"; pairs with duplicate keys are each written.
         */
        public static final class Parameter {
            private final String key;
            private final String value;

            public Parameter(String key, String value) {
                this.key = key;
                this.value = value;
            }
        }

        /**
         * Written as one object in the "enhancements" array, in list order.
         */
        public static final class Enhancement {
            private final String key;
            private final String value;
            private final String source;

            public Enhancement(String key, String value, String source) {
                this.key = key;
                this.value = value;
                this.source = source;
            }
        }
    }
}
