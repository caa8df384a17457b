// Stand-in for Google Mobile Ads SDK (not served by any registry): the ad request its loaders send to the ad server.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The creative the ad server serves for an ad unit: GET {@value #AD_SERVER}?iu=unit&sz=size&cust_params=k%3Dv
 * (the request's custom targeting, k=v pairs joined by &, a list's values by commas) answers
 * {"ad_unit_id","headline","advertiser","clickUrl","imageUrl","html"}, or 204 when it has no fill.
 * The request runs on a background thread; the outcome is delivered on the main looper.
 */
final class ServedCreative {
    static final String AD_SERVER = "https://gam.adserver.example/gampad/ads";

    /** The ad server's response, kept whole as the SDK keeps it. */
    final JSONObject response;

    interface Callback {
        void onLoaded(ServedCreative creative);

        void onFailed(LoadAdError error);
    }

    private ServedCreative(JSONObject json) {
        response = json;
    }

    static void load(String adUnitId, AdSize size, AdRequest request, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            ServedCreative creative = null;
            LoadAdError error;
            try {
                creative = fetch(adUnitId, size, request);
                error = creative == null ? new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.") : null;
            } catch (IOException | JSONException e) {
                error = new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error: " + e.getMessage());
            }
            ServedCreative served = creative;
            LoadAdError failure = error;
            main.post(() -> {
                if (failure != null) callback.onFailed(failure);
                else callback.onLoaded(served);
            });
        }, "ads-load " + adUnitId);
        thread.setDaemon(true);
        thread.start();
    }

    /** The served creative, or null for no fill; an invalid request or a server fault throws. */
    private static ServedCreative fetch(String adUnitId, AdSize size, AdRequest request) throws IOException, JSONException {
        StringBuilder targeting = new StringBuilder();
        if (request != null)
            for (String key : request.getCustomTargeting().keySet()) {
                Object value = request.getCustomTargeting().get(key);
                targeting.append(targeting.length() == 0 ? "" : "&").append(key).append('=')
                        .append(value instanceof List ? String.join(",", (List<String>) value) : String.valueOf(value));
            }
        String query = "?iu=" + URLEncoder.encode(adUnitId == null ? "" : adUnitId, "UTF-8")
                + (size == null ? "" : "&sz=" + URLEncoder.encode(size.toString(), "UTF-8"))
                + (targeting.length() == 0 ? "" : "&cust_params=" + URLEncoder.encode(targeting.toString(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(AD_SERVER + query).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) return null;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + adUnitId);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return new ServedCreative(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            connection.disconnect();
        }
    }
}
