/*
 * Keeps a list of provider-specific name/value enhancement records, persisted in
 * SharedPreferences, and refreshes it from a remote config service at most once per update
 * interval. The constructor restores the stage mode, interval, last update time, advertising id
 * and raw JSON list from preferences. When the mode or the id changes, the setters clear both the
 * timestamp and the cached list, so the next fetch requests again at once. fetchEnhancements
 * answers synchronously from the cache and, when a refresh is due, queues an HTTP request on a
 * single-thread executor. The reply is applied on the main looper, but only if the id and mode
 * still match those used for the request.
 */
package com.milelix.enhancements;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class EnhancementsProvider {
    private static final String SECRET_WORD = "YOUR_SECRET_WORD";
    private static final String SUB_DOMAIN_STAGE = "sta-config-manager-service";
    private static final String SUB_DOMAIN_PROD = "cm";
    /**
     * The placeholders are filled in order with the sub-domain chosen by stage mode, the
     * advertising id, and the token from generateToken.
     */
    private static final String SERVICE_URL_FORMAT = "https://%s.service.example/config-manager/getProfileData?adid=%s&token=%s";

    /**
     * Each setter writes its field under the matching key, which is what lets the constructor
     * restore the full state.
     */
    private static final String PREF_STAGE_MODE = "enh_stage_mode";
    private static final String PREF_UPDATE_INTERVAL = "enh_upd_int";
    private static final String PREF_ADVERTISING_ID = "enh_adv_id";
    private static final String PREF_LATEST_UPDATE_TIME = "enh_latest_upd_time";
    private static final String PREF_ENHANCEMENTS_STRING = "enh_list_string";

    /**
     * Maps a nibble value 0..15 to its lowercase hex digit.
     */
    private static final char[] HEX_ARRAY = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private final SharedPreferences prefs;
    private final ExecutorService executorService;

    private final Handler mainHandler;
    private final OkHttpClient httpClient;

    private boolean isStageMode;
    /**
     * Zero means disabled (see isDisabled); otherwise it is the minimum number of milliseconds
     * between requests.
     */
    private long updateInterval;
    /**
     * Epoch milliseconds at which the last request was started; after a drop it is 0, so the next
     * due check succeeds as soon as now exceeds the interval.
     */
    private long latestUpdateTime;
    private String advertisingId;
    /**
     * Parsed records from the last stored response, searched linearly by fetchEnhancements.
     */
    private final ArrayList<Enhancement> enhancements;

    /**
     * Generate token as hex string of sha256(advertisingId + secret word).
     *
     * @param advertisingId advertising identifier string
     * @return  token for get enhancements
     *
     * @throws NoSuchAlgorithmException     if SHA-256 algorithm is missing
     * @throws UnsupportedEncodingException if UTF-8 encoding missing
     */
    private static String generateToken(String advertisingId) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

        byte[] tokenSourceBytes = (advertisingId + SECRET_WORD).getBytes("UTF-8");
        byte[] tokenDigestBytes = messageDigest.digest(tokenSourceBytes);
        // Each digest byte becomes two hex characters, so the 32 SHA-256 bytes give a 64-character
        // token.
        char[] tokenHexCharsArray = new char[tokenDigestBytes.length * 2];

        for (int i = 0; i < tokenDigestBytes.length; i++) {
            // The byte is masked before shifting so sign extension cannot produce an index above
            // 15; for example, byte 0xA7 (-89) yields 'a' here and '7' below.
            tokenHexCharsArray[i * 2] = HEX_ARRAY[(tokenDigestBytes[i] & 0xF0) >>> 4];
            tokenHexCharsArray[i * 2 + 1] = HEX_ARRAY[tokenDigestBytes[i] & 0x0F];
        }

        return String.valueOf(tokenHexCharsArray);
    }

    protected EnhancementsProvider(SharedPreferences prefs) {
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.httpClient = new OkHttpClient();
        this.enhancements = new ArrayList<>();

        this.prefs = prefs;
        log("create");

        this.isStageMode = this.prefs.getBoolean(PREF_STAGE_MODE, false);
        log("isStageMode restored " + isStageMode);

        this.latestUpdateTime = this.prefs.getLong(PREF_LATEST_UPDATE_TIME, 0);
        log("latestUpdateTime restored " + latestUpdateTime);

        this.updateInterval = this.prefs.getLong(PREF_UPDATE_INTERVAL, 0);
        log("updateInterval restored " + updateInterval);

        this.advertisingId = this.prefs.getString(PREF_ADVERTISING_ID, null);
        log("advertisingId restored " + advertisingId);

        // A null or empty stored string leaves the list empty, because fillEnhancements skips it.
        fillEnhancements(this.prefs.getString(PREF_ENHANCEMENTS_STRING, null));
        log("enhancements restored " + enhancements);
    }

    /**
     * Receives every log line; the one-argument overload passes a null throwable.
     */
    protected abstract void log(String message, Throwable exception);

    private void log(String message) {
        log(message, null);
    }

    /**
     * Acts only on a real change; records and the timestamp from the other service mode are
     * discarded, so the next fetch requests from the newly selected service.
     */
    public void setStageMode(boolean stageModeValue) {
        if (this.isStageMode != stageModeValue) {
            log("set isStageMode " + stageModeValue);

            this.isStageMode = stageModeValue;
            this.prefs.edit()
                    .putBoolean(PREF_STAGE_MODE, isStageMode)
                    .apply();

            dropLatestUpdateTime();
            dropEnhancements();
        }
    }

    /**
     * Setting 0 disables refreshing and clears the list, but keeps latestUpdateTime, so a later
     * non-zero interval is measured from the last request.
     */
    public void setUpdateIntervalMillis(long updateIntervalMillisValue) {
        if (this.updateInterval != updateIntervalMillisValue) {
            log("set updateInterval " + updateIntervalMillisValue);

            this.updateInterval = updateIntervalMillisValue;
            this.prefs.edit()
                    .putLong(PREF_UPDATE_INTERVAL, updateInterval)
                    .apply();

            if (isDisabled()) {
                dropEnhancements();
            }
        }
    }

    public void setAdvertisingId(String advertisingIdValue) {
        // TextUtils.equals treats two nulls as equal, so passing null again is a no-op.
        if (!TextUtils.equals(this.advertisingId, advertisingIdValue)) {
            log("set advertisingId " + advertisingIdValue);

            this.advertisingId = advertisingIdValue;
            this.prefs.edit()
                    .putString(PREF_ADVERTISING_ID, advertisingId)
                    .apply();

            dropLatestUpdateTime();
            dropEnhancements();
        }
    }

    /**
     * Returns only what is already cached; a refresh started here affects later calls, not this
     * result. If a provider has two records with the same name, the later one in the list replaces
     * the earlier in the map.
     */
    public SimpleArrayMap<String, Enhancement> fetchEnhancements(final String provider) {
        SimpleArrayMap<String, Enhancement> result = new SimpleArrayMap<>();

        // fetch enhancements for provider
        for (Enhancement enhancement : this.enhancements) {
            if (TextUtils.equals(provider, enhancement.provider)) {
                result.put(enhancement.name, enhancement);
            }
        }

        log("fetched enhancements for '" + provider + "' = " + result);

        // exit if disabled (updateInterval == 0)
        if (isDisabled()) {
            return result;
        }

        // exit if advertisingId is empty
        if (TextUtils.isEmpty(advertisingId)) {
            return result;
        }

        // check if time to update enhancements
        long nowTime = System.currentTimeMillis();
        // For example, with latestUpdateTime 1000, interval 500 and now 1200, this is 300, so it
        // returns; at now 1600 it is -100 and a request is made.
        long toNextUpdateTime = latestUpdateTime + updateInterval - nowTime;

        if (toNextUpdateTime > 0) {
            log("time to next update " + toNextUpdateTime);
            return result;
        }

        log("it is time for update enhancements");
        log("set latestUpdateTime to " + nowTime);
        // The time is stamped before the request, so calls made while it is in flight, or after it
        // fails, do not trigger another request until the interval passes again.
        setLatestUpdateTime(nowTime);

        // Captured so the background task uses a consistent id and mode and the main-thread
        // callback can compare them with the current values.
        final String requestAdvertisingId = advertisingId;
        final boolean requestStageMode = isStageMode;
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String serviceUrl = String.format(SERVICE_URL_FORMAT,
                            requestStageMode ? SUB_DOMAIN_STAGE : SUB_DOMAIN_PROD,
                            requestAdvertisingId,
                            generateToken(requestAdvertisingId));

                    log("request enhancements from " + serviceUrl);

                    Request request = new Request.Builder().url(serviceUrl).build();

                    // This blocks the executor thread; because the executor is single-threaded,
                    // queued requests run one after another.
                    Response response = httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        log("request enhancements failed with code " + response.code());
                        response.close();
                        return;
                    }
                    final String responseString = response.body().string();

                    log("request enhancements response: " + responseString);

                    // Posting to the main looper keeps changes to the list and preferences on one
                    // thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The id or the mode may have changed while the request was in flight;
                            // applying the response then would store records that no longer apply.
                            if (TextUtils.equals(requestAdvertisingId, EnhancementsProvider.this.advertisingId)
                                    && requestStageMode == EnhancementsProvider.this.isStageMode) {
                                setEnhancements(responseString);
                                log("enhancements updated " + enhancements);
                            } else {
                                log("advertisingId used in request not equal current - enhancements will not be updated");
                            }
                        }
                    });

                } catch (Exception e) {
                    // Token, network and body-reading failures are only logged; since the
                    // timestamp is already set, a retry waits for the next interval.
                    log("request enhancements failed", e);
                }
            }
        });

        return result;
    }

    private boolean isDisabled() {
        return updateInterval == 0;
    }

    private void setLatestUpdateTime(long value) {
        this.latestUpdateTime = value;
        this.prefs.edit()
                .putLong(PREF_LATEST_UPDATE_TIME, latestUpdateTime)
                .apply();
    }

    /**
     * Replaces the list with the parsed content and stores the raw string, so the constructor can
     * rebuild the same list later; null is how dropEnhancements empties it.
     */
    private void setEnhancements(String string) {
        this.enhancements.clear();
        fillEnhancements(string);

        this.prefs.edit()
                .putString(PREF_ENHANCEMENTS_STRING, string)
                .apply();
    }

    private void dropLatestUpdateTime() {
        log("drop latestUpdateTime");
        setLatestUpdateTime(0);
    }

    private void dropEnhancements() {
        log("drop enhancements");
        setEnhancements(null);
    }

    /**
     * Appends to the current list rather than clearing it. It expects an object with an
     * "enhancements" array, skips non-object entries, and keeps only items whose dspName,
     * enhanceParam and enhanceValue are non-empty; a missing source becomes an empty string
     * through optString.
     */
    private void fillEnhancements(String string) {
        if (!TextUtils.isEmpty(string)) {
            try {
                log("fill enhancements");

                JSONArray enhancementsCollection = new JSONObject(string).optJSONArray("enhancements");

                // loop through list, check values and add to collection
                if (enhancementsCollection != null) {
                    for (int i = 0; i < enhancementsCollection.length(); i++) {
                        JSONObject enhancementObject = enhancementsCollection.optJSONObject(i);

                        if (enhancementObject != null) {
                            String provider = enhancementObject.optString("dspName");
                            String paramName = enhancementObject.optString("enhanceParam");
                            String paramValue = enhancementObject.optString("enhanceValue");
                            String source = enhancementObject.optString("source");

                            if (!TextUtils.isEmpty(provider) && !TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(paramValue)) {
                                Enhancement enhancement = new Enhancement(provider, paramName, paramValue, source);
                                this.enhancements.add(enhancement);
                                log("item added " + enhancement);
                            } else {
                                log("some values is missing or empty, item not added. " + enhancementObject.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error stops the loop, but items added before it stay in the list.
                log("fill enhancements failed", e);
            }
        }
    }

    /**
     * An immutable record; provider stays private because it is used only to filter records in
     * fetchEnhancements.
     */
    public static final class Enhancement {
        private final String provider;

        public final String name;
        public final String value;
        public final String source;

        private Enhancement(String provider, String name, String value, String source) {
            this.provider = provider;
            this.name = name;
            this.value = value;
            this.source = source;
        }

        @Override
        public String toString() {
            return "{provider=" + provider +
                    ", name=" + name +
                    ", value=" + value +
                    ", source=" + source + "}";
        }
    }
}
