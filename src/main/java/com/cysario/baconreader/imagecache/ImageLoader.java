/*
 * Binds cache requests to ImageViews and listeners, keeping one live request per caller in a
 * weak-keyed map. Each new request replaces the caller's entry before ImageCache.resolve runs, and
 * the previous request is marked stopped afterwards. Callbacks deliver only while they are still
 * the caller's current entry, so a reused view never shows an older image. A pixel limit of zero
 * or less means the shorter side of the screen.
 */
package com.cysario.baconreader.imagecache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
	/**
	 * Maps each caller (ImageView or listener) to its newest callback; weak keys drop entries when
	 * the caller is collected.
	 */
	private static final Map<Object, Callback> callers = Collections.synchronizedMap(new WeakHashMap<Object, Callback>());
	private static final int screenSize;
    private static final Bitmap placeholder;

	/**
	 * SCREENSIZE becomes the screen size through the pixel-limit rule in Callback.
	 */
	public static final int SCREENSIZE = 0;
	public static final int THUMBNAIL = 100;

	/**
	 * Default no-op listener; returning false from onReceivedData marks the request stopped.
	 */
	public static class OnResolvedListener {
	    public void onQueued(String url) {
	    }

	    public boolean onReceivedData(int bytesReceived, int bytesTotal) {
	        return true;
	    }

	    public void onResolved(String url, String contentType, Bitmap bitmap) {}

	    public void onError(String message) {}
	}

	static {
		Context context = BaconReader.getApplication();
		screenSize = getScreenSize(context);
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_link_dark);
	}

	/**
	 * The new callback is registered before resolve because a memory hit calls onResolved on this
	 * thread, and the callback must already be current to update the view.
	 */
	public static void displayImage(String url, final ImageView imageView, int pixelLimit) {
		Callback n = new Callback(url, pixelLimit);
		n.imageViewRef = new WeakReference<ImageView>(imageView);
		Callback p = callers.get(imageView);
		callers.put(imageView, n);

		ImageCache.resolve(n);

		if (p != null) {
			p.stopped.set(true);
		}
	}

	public static void resolveImage(String url, int pixelLimit, OnResolvedListener listener) {
		Callback n = new Callback(url, pixelLimit);
		n.listenerRef = new WeakReference<OnResolvedListener>(listener);
		Callback p = callers.get(listener);
		callers.put(listener, n);

		ImageCache.resolve(n);

		if (p != null) {
			p.stopped.set(true);
		}
	}

	public static Bitmap resolveSync(String url, int pixelLimit) {
		return ImageCache.resolveSync(new Callback(url, pixelLimit));
	}

	public static void stop(Object caller) {
		Callback callback = callers.get(caller);
		if (callback != null) {
			callback.stopped.set(true);
		}
	}

	/**
	 * True once the caller has a newer callback or its entry was removed after delivery.
	 */
	private static boolean callerReused(Object caller, Callback callback) {
		return callers.get(caller) != callback;
	}

	private static class Callback extends ImageCache.ImageCacheCallback {
	    private WeakReference<OnResolvedListener> listenerRef;
	    private WeakReference<ImageView> imageViewRef;

	    Callback(String url, int pixelLimit) {
	        // A limit of zero or less becomes the screen size, e.g. 1080 on a 1080x1920 display.
	        super(url, pixelLimit <= 0 ? screenSize : pixelLimit);
	    }

	    @Override
	    protected void onQueued() {

			OnResolvedListener listener = listenerRef != null ? listenerRef.get() : null;
			if (listener != null && !callerReused(listener, this)) {
				listener.onQueued(url);
			}
	    }

	    @Override
	    protected void onDownload(int bytesReceived, int bytesTotal) {


			OnResolvedListener listener = listenerRef != null ? listenerRef.get() : null;
			if (listener != null && !callerReused(listener, this)) {
				if (!listener.onReceivedData(bytesReceived, bytesTotal)) {
					stopped.set(true);
				}
			}
	    }

	    @Override
        public void onResolved(ImageCache.Content content) {


			OnResolvedListener listener = listenerRef != null ? listenerRef.get() : null;
			ImageView imageView = imageViewRef != null ? imageViewRef.get() : null;
			// EMPTY_BITMAP (non-image content) counts as no bitmap, so views show the placeholder
			// and listeners get null along with the content type.
			Bitmap bitmap = content == null || content.bitmap == ImageCache.EMPTY_BITMAP ? null : content.bitmap;

			if (imageView != null && !callerReused(imageView, this)) {
				if (bitmap != null) {
					imageView.setImageBitmap(content.bitmap);
				} else {
					imageView.setImageBitmap(placeholder);
				}
				// Removing the entry makes any later delivery from this callback to the view count
				// as reused.
				callers.remove(imageView);
			}

			if (listener != null && !callerReused(listener, this)) {
				// A Content with any bitmap, including EMPTY_BITMAP, counts as resolved; only a
				// null or an error Content goes to onError.
				if (content == null) {
					listener.onError("no content");
				} else if (content.bitmap != null) {
					listener.onResolved(url, content.contentType, bitmap);
				} else {
					listener.onError(content.error);
				}
			}
	    }
	}

    /**
     * Deletes the cached file and the memory entry on a background thread, then runs completion on
     * the activity's UI thread. The pixel limit is mapped the same way as in Callback, so the
     * evicted key matches the stored one.
     */
    public static void reloadImage(final Activity context, final String url, final int pixelLimit, final Runnable completion) {
        new Thread(new Runnable() {

            public void run() {
                ImageCache.deleteCachedFile(url);
                ImageCache.evictMemory(url, pixelLimit <= 0 ? screenSize : pixelLimit);

                if (completion != null) {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            completion.run();
                        }
                    });
                }
            }
        }).start();
    }

	/**
	 * Shorter side of the default display, e.g. 1080 for 1080x1920, so the limit fits either
	 * orientation.
	 */
	private static int getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		return Math.min(width, height);
	}
}
