// Stand-in for the com.zalnomex.core gif-host client (not served by any registry): only the members this project calls.
package com.zalnomex.core;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import rx.Single;

/** Resolves a gfy id through the redgifs-style API: GET {@value #BASE_URL}{id} -> {"gfyItem": {...}}. */
public final class FeedManager {
    static final String BASE_URL = "https://api.redgifs.com/v1/gfycats/";

    FeedManager() {}

    public Single<Zalnomex> getZalnomex(String gfyId) {
        return Single.fromCallable(() -> fetch(gfyId));
    }

    private static Zalnomex fetch(String gfyId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + URLEncoder.encode(gfyId, "UTF-8")).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + gfyId);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                JSONObject item = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONObject("gfyItem");
                return new Zalnomex(item.optString("mobileUrl"), item.optString("mp4Url"));
            }
        } catch (org.json.JSONException e) {
            throw new IOException("Bad reply for " + gfyId, e);
        } finally {
            connection.disconnect();
        }
    }
}
