/*
 * Provides a fixed set of named PNG images, looking first in an in-memory map, then in the app's
 * private files, and downloading any that are missing in the background. The constructor queues a
 * download for every preloadable key whose file is absent. getImage never waits on the network: on
 * a miss it returns null and queues the key, and a later call finds the saved file. Each key is
 * queued at most once per instance, even if its download fails. The executor and HTTP client are
 * created lazily.
 */
package com.milelix.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class ImagesProvider {
    // Each name serves as the memory-cache key, the local file name and the path segment of the
    // download URL.
    public final static String BACKWARD_DISABLED = "nav_backward_disabled";
    public final static String BACKWARD_ENABLED = "nav_backward";
    public final static String FORWARD_DISABLED = "nav_forward_disabled";
    public final static String FORWARD_ENABLED = "nav_forward";
    public final static String CANCEL = "nav_cancel";
    public final static String REFRESH_1 = "nav_refresh_1";
    public final static String REFRESH_2 = "nav_refresh_2";
    public final static String REFRESH_3 = "nav_refresh_3";
    public final static String REFRESH_4 = "nav_refresh_4";
    public final static String REFRESH_5 = "nav_refresh_5";
    public final static String REFRESH_6 = "nav_refresh_6";
    public final static String CLOSE = "adlib_close_ad_v2";

    private static final String URL_FORMAT = "https://assets.example/sdk2/%s.png";

    // Keys checked at construction and downloaded when their file is missing.
    private static final String[] PRELOADABLE_IMAGES = {
            CLOSE,
            BACKWARD_DISABLED,
            BACKWARD_ENABLED,
            FORWARD_DISABLED,
            FORWARD_ENABLED,
            CANCEL,
            REFRESH_1,
            REFRESH_2,
            REFRESH_3,
            REFRESH_4,
            REFRESH_5,
            REFRESH_6
    };

    // Holds every decoded bitmap for the life of the instance; entries are never evicted.
    private final HashMap<String, Bitmap> memoryCache;
    private final Context context;

    private ExecutorService executorService;
    private OkHttpClient httpClient;
    // Keys already queued; they are never removed, so a failed download is not retried by this
    // instance.
    private ArrayList<String> requestedImages;

    protected ImagesProvider(Context context) {
        this.memoryCache = new HashMap<>(10);
        this.executorService = null;
        this.httpClient = null;
        this.requestedImages = null;

        this.context = context;
        log("create");
        for (String key : PRELOADABLE_IMAGES) {
            if (!context.getFileStreamPath(key).exists()) {
                addToRequestsPoolIfNotAlready(key);
            }
        }
    }

    protected abstract void log(String message, Throwable exception);

    private void log(String message) {
        log(message, null);
    }

    /**
     * Search image in memory or in file cache.
     * If file not found add image to requests queue (if not already added).
     *
     * @param key image name without extension
     * @return found image or null
     */
    public Bitmap getImage(String key) {
        log(key + ": get image");
        // Lookup order: memory, then file (which also fills memory), then a queued download.
        Bitmap result = getFromMemory(key);

        if (result == null) {
            result = getFromFile(key);
        }

        if (result == null) {
            addToRequestsPoolIfNotAlready(key);
        }

        return result;
    }

    /**
     * Search image in memory.
     *
     * @param key image name without extension
     * @return found image or null
     */
    private Bitmap getFromMemory(String key) {
        Bitmap result = this.memoryCache.get(key);
        if (result != null) {
            log(key + ": memory cache");
        }
        return result;
    }

    /**
     * Search image in file cache.
     *
     * @param key image name without extension
     * @return found image or null
     */
    private Bitmap getFromFile(String key) {
        Bitmap result = null;

        File file = this.context.getFileStreamPath(key);

        if (file.exists()) {
            result = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (result != null) {
                // Marks the bitmap as high density, so Android scales it relative to that density
                // when drawing.
                result.setDensity(DisplayMetrics.DENSITY_HIGH);
                this.memoryCache.put(key, result);
                log(key + ": file cache");
            }
        }

        return result;
    }

    /**
     * Start task for downloading image to storage
     *
     * @param key image name without extension
     */
    private void addToRequestsPoolIfNotAlready(final String key) {
        if (this.requestedImages == null) {
            this.requestedImages = new ArrayList<>();
        }
        if (!this.requestedImages.contains(key)) {
            log(key + ": add to requests pool");
            this.requestedImages.add(key);
            // Created lazily, so an instance whose files all exist never starts a thread.
            if (this.executorService == null) {
                this.executorService = Executors.newSingleThreadExecutor();
            }
            // The executor is single-threaded, so downloads run one at a time in the order they
            // were queued.
            this.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    String url = String.format(URL_FORMAT, key);
                    try {
                        log(key + ": request " + url);
                        // Only the executor thread touches httpClient, so this lazy creation runs
                        // on a single thread.
                        if (httpClient == null) {
                            httpClient = new OkHttpClient();
                        }
                        Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
                        try {
                            if (response.isSuccessful()) {
                                // Writes to the same private-file path that getFromFile and the
                                // constructor check.
                                BufferedSink output = Okio.buffer(Okio.sink(context.getFileStreamPath(key)));
                                try {
                                    output.writeAll(response.body().source());
                                } finally {
                                    output.close();
                                }
                                log(key + ": saved");
                            } else {
                                log(key + ": request failed " + response.code() + ":" + response.message());
                            }
                        } finally {
                            // Closed in finally on both the success and failure paths.
                            response.close();
                        }
                    } catch (IOException e) {
                        // Only logged; the key stays in requestedImages, so getImage keeps
                        // returning null for it without re-requesting.
                        log(key + ": request failed", e);
                    }
                }
            });
        }
    }
}
