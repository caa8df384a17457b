/*
 * Loads a native ad as JSON and binds its fields into whatever child views the host layout
 * provides. The host calls inflate with its own layout first, because load finds the fields by
 * fixed view ids among the children. load then hands a download task to PsmAdDownloader, and the
 * task's callback fills text views, a rating bar and image views, sets the click action and
 * reports events to the listener. Images are fetched on one background thread shared by all
 * instances and set on the main thread through a shared handler.
 */
package psm.advertising.androidsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class PsmNativeAdView extends FrameLayout {

    private static final String TAG = "PsmNativeAdView";

    /**
     * Both are static, so every instance shares them: image fetches from all native ad views queue
     * on the one worker thread and run one at a time, in the order they were submitted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private PsmAdEventsListener eventsListener;
    private PsmAdClickHandler clickHandler;

    private boolean isInflated = false;
    private PsmAdDownloader.DownloadTask downloadTask = null;

    public PsmNativeAdView(Context context) {
        this(context, null);
    }

    public PsmNativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PsmNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEventsListener(PsmAdEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void setClickHandler(PsmAdClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Uses View's static inflate with this view as root, so the layout's views become children
     * that findViewById in load can reach.
     */
    public void inflate(int layout) {
        inflate(getContext(), layout, this);
        isInflated = true;
    }

    public boolean isInflated() {
        return isInflated;
    }

    /**
     * The listener and click handler are read when the response arrives, not when load is called,
     * so setting them in between still takes effect.
     */
    public void load(final PsmAdParameters params) {
        downloadTask = new PsmAdDownloader.DownloadTask(PsmProperties.getServerUrl(getContext()), params) {
            @Override
            public void onResult(String result, Exception error) {
                // Cleared first, so cancelLoad after a finished download does nothing.
                PsmNativeAdView.this.downloadTask = null;
                if (result != null) {
                    try {
                        // Only this constructor can throw here, because the opt methods return
                        // defaults instead. A malformed response therefore leaves every view
                        // untouched and ends in the catch block.
                        JSONObject json = new JSONObject(result);
                        JSONObject nativeAdJson = json.optJSONObject("NativeAd");
                        if (nativeAdJson != null) {
                            PsmLog.e(TAG, nativeAdJson.toString());
                            final String url = nativeAdJson.optString("cta_url");
                            // The whole ad view becomes clickable and forwards this response's
                            // cta_url. With no click handler set, a tap does nothing.
                            setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (clickHandler != null) clickHandler.onPsmAdClick(params, url);
                                }
                            });
                            View view;
                            // Each field is bound only if the layout has a view with that id of
                            // the expected type. optString gives an empty string for a missing
                            // key, so a missing field clears the text.
                            view = findViewById(R.id.psm_ad_network);
                            String adNetwork = nativeAdJson.optString("ad_network");
                            if (view instanceof TextView) {
                                ((TextView) view).setText(adNetwork);
                            }
                            view = findViewById(R.id.psm_ad_title);
                            String title = nativeAdJson.optString("title");
                            if (view instanceof TextView) {
                                ((TextView) view).setText(title);
                            }
                            view = findViewById(R.id.psm_ad_description);
                            String description = nativeAdJson.optString("description");
                            if (view instanceof TextView) {
                                ((TextView) view).setText(description);
                            }
                            view = findViewById(R.id.psm_ad_brand_name);
                            String brandName = nativeAdJson.optString("brand_name");
                            if (view instanceof TextView) {
                                ((TextView) view).setText(brandName);
                            }
                            view = findViewById(R.id.psm_ad_cta_label);
                            String ctaLabel = nativeAdJson.optString("cta_label");
                            if (view instanceof TextView) {
                                ((TextView) view).setText(ctaLabel);
                            }
                            view = findViewById(R.id.psm_ad_sponsored_marker);
                            JSONArray sponsoredMarkers = nativeAdJson.optJSONArray("sponsored_markers");
                            if (view instanceof TextView) {
                                // Only the first entry of the array is shown. A missing or empty
                                // array leaves the text empty.
                                String sponsoredMarkerText = "";
                                if (sponsoredMarkers != null && sponsoredMarkers.length() > 0) {
                                    sponsoredMarkerText = sponsoredMarkers.optString(0);
                                }
                                ((TextView) view).setText(sponsoredMarkerText);
                            }
                            view = findViewById(R.id.psm_star_rating);
                            // optDouble yields NaN when the key is missing or not numeric. The bar
                            // is given five stars and made display-only, so the user cannot change
                            // the rating.
                            double starRating = nativeAdJson.optDouble("star_rating");
                            if (view instanceof RatingBar) {
                                ((RatingBar) view).setNumStars(5);
                                ((RatingBar) view).setIsIndicator(true);
                                ((RatingBar) view).setRating((float) starRating);
                            }
                            view = findViewById(R.id.psm_thumb_image);
                            if (view instanceof ImageView && nativeAdJson.optJSONObject("thumb_image") != null) {
                                // The nested object is read only when the matching image view
                                // and the object both exist.
                                String thumbImageUrl = nativeAdJson.optJSONObject("thumb_image").optString("url");
                                displayRemoteImage((ImageView) view, thumbImageUrl);
                            }
                            view = findViewById(R.id.psm_brand_logo);
                            if (view instanceof ImageView && nativeAdJson.optJSONObject("brand_logo") != null) {
                                String brandLogoUrl = nativeAdJson.optJSONObject("brand_logo").optString("url");
                                displayRemoteImage((ImageView) view, brandLogoUrl);
                            }
                            view = findViewById(R.id.psm_full_image);
                            if (view instanceof ImageView && nativeAdJson.optJSONObject("full_image") != null) {
                                String fullImageUrl = nativeAdJson.optJSONObject("full_image").optString("url");
                                displayRemoteImage((ImageView) view, fullImageUrl);
                            }
                        }
                        // Success is reported whenever the response parses as JSON, even without a
                        // NativeAd object. An Error object in the same response then also sends
                        // 300, so the listener can get 200 followed by 300.
                        if (eventsListener != null) {
                            eventsListener.onPsmAdEvent(200, params);
                        }
                        JSONObject errorJson = json.optJSONObject("Error");
                        if (errorJson != null) {
                            String message = errorJson.optString("message");
                            PsmLog.e(TAG, message);
                            if (eventsListener != null) {
                                eventsListener.onPsmAdEvent(300, params);
                            }
                        }
                    } catch (JSONException e) {
                        // Reusing the error parameter sends a parse failure through the same
                        // logging and 300 event as a download error.
                        error = e;
                    }
                }
                // Reached both for a download error and for a JSON parse failure.
                if (error != null) {
                    PsmLog.e(TAG, "response not valid", error);
                    if (eventsListener != null) {
                        eventsListener.onPsmAdEvent(300, params);
                    }
                }
            }
        };
        PsmAdDownloader.addTask(getContext(), downloadTask);
    }

    public void cancelLoad() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Runs off the main thread because OkHttp's execute blocks. The image view is captured so the
     * bitmap can be posted back to it later.
     */
    private static void displayRemoteImage(final ImageView imageView, final String url) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new client is built for each image, with 5000 ms connect and read timeouts
                    // and a 10485760-byte (10 MiB) disk cache in the psmcache folder under the app
                    // cache directory.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(5000, TimeUnit.MILLISECONDS);
                    builder.readTimeout(5000, TimeUnit.MILLISECONDS);
                    builder.cache(new Cache(new File(imageView.getContext().getCacheDir(), "psmcache"), 10485760L));
                    OkHttpClient httpClient = builder.build();
                    Request request = new Request.Builder().url(url).build();
                    final Bitmap bitmap;
                    // try-with-resources closes the response, and with it the body stream, once
                    // decoding is done.
                    try (Response response = httpClient.newCall(request).execute()) {
                        // decodeStream returns null for data it cannot decode, and setting that
                        // null bitmap clears the image view.
                        bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    }
                    // Views may be changed only on the main thread, so the bitmap is posted
                    // through the main-looper handler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as a timeout or a missing body, is only logged, and the
                    // image view keeps what it showed before.
                    PsmLog.e(TAG, "can't display image", e);
                }
            }
        });
    }
}
