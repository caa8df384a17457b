/*
 * Loads images for ImageCache callbacks on a small pool of background threads and delivers
 * progress and results back on the main thread. addTask records each callback in a shared set and
 * starts at most one load per URL at a time, while later callbacks for that URL wait in the set.
 * Each worker calls ImageCache.resolveForLoaderPool, posts progress messages while data arrives,
 * and posts one result message from its finally block even when it skips or fails. On the main
 * thread a result goes to every waiting callback with the same URL and pixel limit, and callbacks
 * wanting another pixel limit get one new load. Every access to the set locks the set itself.
 */
package com.cysario.baconreader.imagecache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cysario.baconreader.imagecache.ImageCache.ImageCacheCallback;
import com.cysario.baconreader.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class UrlLoaderPool {
    private static final String TAG = "UrlLoaderPool";
    public static final int THREADS = 5;
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_THREADS = false;
    private static final int MSG_RESULT = 0;
    private static final int MSG_PROGRESS = 1;
    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * Bound to the main looper, so both message kinds are handled on the UI thread; obj holds a
     * ThreadResult or a ThreadProgress, chosen by the what code.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESULT)
                handleResultInMainThread((ThreadResult) msg.obj);
            if (msg.what == MSG_PROGRESS)
                handleProgressInMainThread((ThreadProgress) msg.obj);
        }
    };

    /**
     * At most THREADS (5) loads run at once and further tasks wait in the executor queue; daemon
     * threads do not keep the process alive, and minimum priority keeps loading behind UI work.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    /**
     * Pending callbacks; an entry leaves only when a result with its URL and pixel limit reaches
     * handleResultInMainThread.
     */
    private static final Set<ImageCacheCallback> callbacks = new HashSet<>();

    public static void addTask(ImageCache.ImageCacheCallback callback) {
        synchronized (callbacks) {
            // Registering the same callback twice neither duplicates it nor starts a second load.
            if (callbacks.contains(callback)) return;

            callbacks.add(callback);

            // Another pending callback with this URL means a load is already queued, so this one
            // just waits; if its pixel limit differs, handleResultInMainThread queues a load for
            // it later.
            for (ImageCache.ImageCacheCallback cb : callbacks) {
                if (cb == callback) continue;
                if (cb.url.equals(callback.url)) return;
            }
        }

        // Submitted outside the lock; the worker takes the lock itself when it checks the set.
        queueThread(callback);
    }

    private static void queueThread(final ImageCacheCallback callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                ImageCache.Content content = null;
                try {
                    // Returning here still runs the finally block, so a result with null content
                    // is posted.
                    if (allCallbacksStopped(callback.url, callback.pixelLimit)) {
                        return;
                    }
                    content = ImageCache.resolveForLoaderPool(callback, new BitmapHelper.BitmapHelperCallback() {
                        @Override
                        public boolean onReceivedData(int contentLength, int totalRead) {
                            // Once every matching callback is stopped, no more progress is posted
                            // and false is returned to the helper.
                            if (allCallbacksStopped(callback.url, callback.pixelLimit)) return false;

                            ThreadProgress obj = new ThreadProgress();
                            obj.url = callback.url;
                            obj.pixelLimit = callback.pixelLimit;
                            obj.received = contentLength;
                            obj.total = totalRead;
                            Message msg = mainHandler.obtainMessage(MSG_PROGRESS, obj);
                            msg.sendToTarget();
                            return true;
                        }
                    });
                } catch (Exception ex) {
                    Utils.logError(TAG, ex, null);
                } finally {
                    // Reached on success, skip and exception alike, so each queued load ends with
                    // exactly one result message; content stays null unless resolveForLoaderPool
                    // returned normally.
                    ThreadResult result = new ThreadResult();
                    result.url = callback.url;
                    result.pixelLimit = callback.pixelLimit;
                    result.content = content;
                    Message msg = mainHandler.obtainMessage(MSG_RESULT, result);
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Also true when no pending callback matches at all.
     */
    private static boolean allCallbacksStopped(String url, int pixelLimit) {
        synchronized (callbacks) {
            for (ImageCacheCallback callback : callbacks) {
                if (!callback.url.equals(url)) continue;
                if (callback.pixelLimit != pixelLimit) continue;
                if (!callback.stopped.get()) return false;
            }
            return true;
        }
    }

    /**
     * Exceptions are logged rather than thrown into the looper, but callbacks after the failing
     * one miss that update.
     */
    private static void handleProgressInMainThread(ThreadProgress obj) {
        try {
            synchronized (callbacks) {
                for (ImageCacheCallback callback : callbacks) {
                    if (!callback.url.equals(obj.url)) continue;
                    if (callback.pixelLimit != obj.pixelLimit) continue;
                    callback.onDownload(obj.received, obj.total);
                }
            }
        } catch (Exception ex) {
            Utils.logError(TAG, ex, null);
        }
    }

    /**
     * Resolves every matching callback and queues one load for the first same-URL callback with
     * another pixel limit, the called flag keeping it to one per result. Example: A (url u, limit
     * 500) and B (u, 1000) are pending with A's load running; its result resolves A and queues B,
     * and B's own result later resolves B. A third limit would be queued after B's result.
     */
    private static void handleResultInMainThread(ThreadResult result) {
        try {
            synchronized (callbacks) {
                boolean called = false;
                for (Iterator<ImageCacheCallback> iterator = callbacks.iterator(); iterator.hasNext(); ) {
                    ImageCacheCallback callback = iterator.next();
                    if (!callback.url.equals(result.url)) continue;

                    if (callback.pixelLimit == result.pixelLimit) {
                        callback.onResolved(result.content);
                        // Removing through the iterator keeps the loop from throwing
                        // ConcurrentModificationException.
                        iterator.remove();
                    } else {
                        if (!called) {
                            queueThread(callback);
                        }
                        called = true;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.logError(TAG, ex, null);
        }
    }

    /**
     * Payload of MSG_RESULT; content is null when the load was skipped or failed.
     */
    private static class ThreadResult {
        String url;
        int pixelLimit;
        ImageCache.Content content;
    }

    private static class ThreadProgress {
        String url;
        int pixelLimit;
        int received;
        int total;
    }
}
