/*
 * Fetches the ad configuration asynchronously over OkHttp and stores it. requestAdConfig picks the
 * path for the given type, enqueues the request, and on a successful reply writes the body and the
 * type into KeyValueStore. getConfigType gives the type for the current session, which callers
 * pass in. Failures only log, so the last stored config stays in place.
 */
package com.cysario.baconreader.ads.config;

import android.content.Context;
import android.util.Log;

import com.cysario.baconreader.BuildConfig;
import com.cysario.baconreader.ads.baconads.AdHelper;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.utils.KeyValueStore;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads the ad configuration that matches the session: the "nsfw" file for over-18 sessions,
 * the "sfw" file otherwise. The fetched JSON is kept in KeyValueStore under "adConfig" together
 * with its type under "adConfigType". Nothing is fetched while ads are off (pro users).
 */
public class AdConfigManager {
    private static final String TAG = "AdConfigManager";
    private static final String CONFIG_HOST = "https://ads-config.example";
    public static final String KEY_CONFIG = "adConfig";
    public static final String KEY_CONFIG_TYPE = "adConfigType";

    /**
     * One client for all requests, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String getConfigType() {
        return SessionManager.isOver18() ? "nsfw" : "sfw";
    }

    public static void requestAdConfig(Context context, final String configType) {
        if (context == null || !AdHelper.showAds(context)) return;

        // The application context is kept for the callback, which runs later on an OkHttp thread
        // and must not hold on to an activity.
        final Context appContext = context.getApplicationContext();
        // Any type other than "nsfw", in any letter case, falls back to the sfw path.
        String path = "nsfw".equalsIgnoreCase(configType) ? BuildConfig.CONFIG_URI_NSFW : BuildConfig.CONFIG_URI_SFW;
        Request request = new Request.Builder().url(CONFIG_HOST + path).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ad config request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try closes the body on every path, including the early return.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        Log.d(TAG, "ad config request failed: HTTP " + response.code());
                        return;
                    }
                    KeyValueStore store = KeyValueStore.getInstance(appContext);
                    store.putString(KEY_CONFIG, body.string());
                    store.putString(KEY_CONFIG_TYPE, configType);
                }
            }
        });
    }
}
