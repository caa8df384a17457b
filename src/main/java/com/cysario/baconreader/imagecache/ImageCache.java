/*
 * Resolves image URLs to bitmaps through two cache levels: an in-memory LruCache keyed by URL and
 * pixel limit, and files in an image-cache directory whose id, access time, size and content type
 * live in CacheDb. resolve answers memory hits at once and queues misses on UrlLoaderPool. Loads
 * go through load, which tries the stored file first, then downloads, then fills the memory cache.
 * A five-permit semaphore limits concurrent loads, and cleanup takes all five permits so it never
 * runs beside a load. Running file-count and kilobyte totals trigger background cleanup, and
 * access-time updates are batched until the next flush.
 */
package com.cysario.baconreader.imagecache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/*
 * db cache lookup
 * - memcache
 * -- found
 *      -- return
 * -- not found
 *      -- file cache
 *      -- found
 *          -- return
 *      -- memcache  
 */

public class ImageCache {
    /**
     * Sentinel for content that is stored as a file but never decoded (gif, video, dash,
     * octet-stream); it is compared by identity and never put in the memory cache.
     */
    static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    private static final String TAG = "ImageCache";
    private static final boolean DEBUG = false;

    private static final java.io.File fileCacheDir;
    /**
     * Running totals of cached files and their size in kilobytes, seeded from CacheDb and kept in
     * step by downloads, deletions and cleanup.
     */
    private static AtomicLong filesCount;
    private static AtomicLong filesSize;
    private static final int maxMemorySize;
    /**
     * File cache budget in kilobytes; maxMemorySize is also capped at it.
     */
    private static int maxFilesSize;
    private static final int maxFilesCount; 

    private static final LruCache<String, CacheRecord> memoryCache;
    /**
     * Records whose access time changed on a memory hit, written to CacheDb in one batch by
     * flushUpdatedRecords; guarded by synchronizing on the set itself.
     */
    private static final Set<CacheRecord> updatedRecords = new HashSet<CacheRecord>();
    /**
     * At most five loads or file operations run at once; cleanup acquires all five permits so it
     * can run alone.
     */
    private static final Semaphore loaderSemaphore = new Semaphore(5);
    /**
     * Allows one cleanup thread at a time; tryAcquire makes extra triggers return at once.
     */
    private static final Semaphore cleanupSemaphore = new Semaphore(1);

    /**
     * Maps each caller to the file name handed out by openCachedFile; cleanup skips these names,
     * and weak keys let an entry go once its caller is collected.
     */
    private static final Map<Object, String> fileLocks = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    static {

        Context app = BaconReader.getApplication();

        // Stats hold the file count at index 0 and the total size in kilobytes at index 1; a null
        // result starts both totals at zero.
        long[] stats = CacheDb.cacheRecordStats();
        if (stats != null) {
            filesCount = new AtomicLong(stats[0]);
            filesSize = new AtomicLong(stats[1]);
        } else {
            filesCount = new AtomicLong();
            filesSize = new AtomicLong();
        }

        File rootCache = Utils.getCacheDir(app);
        // A cache root equal to the app's internal cache dir gets a 3 MB budget (3 * 1024 KB); any
        // other root gets 40 MB.
        if (rootCache.equals(app.getCacheDir())) {
            maxFilesSize = 3 * 1024;
        } else {
            maxFilesSize = 40 * 1024;
        }
        maxFilesCount = 1000;

        // With no records in the database, an existing image-cache directory holds files that no
        // record points to, so it is removed before being recreated.
        if (filesCount.get() == 0) {
            File dir = new File(rootCache, "image-cache");
            if (dir.exists()) {
                Log.w(TAG, "removing " + dir.toString());
                removeDir(dir);
            }
        }

        // Obtained again after any removal above; a null result leaves the cache disabled, which
        // resolve reports as an error.
        fileCacheDir = Utils.getDir(Utils.getCacheDir(app), "image-cache");
        if (fileCacheDir == null) {
            Log.e(TAG, "Failed to get image-cache dir, cache will be unavailable");
        }

        ActivityManager info = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes, so one eighth of it becomes kilobytes: a 256 MB class
        // gives 32 * 1024 = 32768 KB, which is then capped by the file budget, e.g. to 3072 KB on
        // internal storage.
        int maxMemorySize1 = (info.getMemoryClass() / 8) * 1024;
        maxMemorySize = Math.min(maxMemorySize1, maxFilesSize);

        memoryCache = new LruCache<String, CacheRecord>(maxMemorySize) {
            @Override
            protected int sizeOf(String key, CacheRecord cacheRecord) {
                // Entry weight in kilobytes, matching the kilobyte capacity above.
                return BitmapHelper.getBitmapSize(cacheRecord.bitmap) / 1024;
            }
        };

        Log.d(TAG, "cache mem " + maxMemorySize + "k, files " + filesCount.get() + "/" + maxFilesCount + ", size " + filesSize.get() + "/" + maxFilesSize + "k");
    }

    /**
     * Answers a memory hit on the calling thread and marks the record's access time for the next
     * batched flush; a miss reports onQueued and hands the callback to UrlLoaderPool. A missing
     * cache dir or URL resolves at once with an error Content.
     */
    public static void resolve(ImageCacheCallback callback) {
        if (callback == null) return;
        if (fileCacheDir == null || callback.url == null) {
            callback.onResolved(new Content("failed to initialize cache"));
            return;
        }

        CacheRecord cacheRecord = memoryCache.get(memKey(callback));
        if (cacheRecord != null) {
            cacheRecord.access = System.currentTimeMillis();
            synchronized (updatedRecords) {
                updatedRecords.add(cacheRecord);
            }
            callback.onResolved(new Content(cacheRecord.contentType, cacheRecord.bitmap));
            return;
        }

        callback.onQueued();
        UrlLoaderPool.addTask(callback);
    }

    /**
     * Blocking load under one loader permit; an interrupt while waiting returns null rather than
     * an error Content.
     */
    static Content resolveForLoaderPool(ImageCacheCallback callback, BitmapHelper.BitmapHelperCallback bitmapCallback) {
        try {
            loaderSemaphore.acquire();
        } catch (InterruptedException e) {
            if (DEBUG) logDebug(TAG, "interrupted: " + callback.url);
            return null;
        }

        try {
            return load(callback, bitmapCallback);
        } finally {
            loaderSemaphore.release();
        }
    }

    /**
     * Synchronous variant that checks memory and then loads under a loader permit, returning only
     * the bitmap, which may be EMPTY_BITMAP for non-image types or null on failure. A memory hit
     * writes its access time at once, together with any pending records.
     */
    public static Bitmap resolveSync(ImageCacheCallback callback) {
        if (fileCacheDir == null || callback == null || callback.url == null) return null;

        try {
            loaderSemaphore.acquire();
        } catch (InterruptedException e) {
            if (DEBUG) logDebug(TAG, "interrupted: " + callback.url);
            return null;
        }

        try {
            CacheRecord cacheRecord = memoryCache.get(memKey(callback));
            if (cacheRecord != null) {
                cacheRecord.access = System.currentTimeMillis();
                flushUpdatedRecords(cacheRecord);
                return cacheRecord.bitmap;
            }

            Content content = load(callback, null);
            return content.bitmap;

        } finally {
            loaderSemaphore.release();
        }
    }

    /**
     * Fetches the CacheDb record and reuses the stored file when the record has an access time;
     * otherwise it downloads into a file named by the record id. On success it stamps access time
     * and size, writes them to the database and caches decoded bitmaps in memory. Any other
     * outcome falls through to deleting both the file and the record.
     */
    private static Content load(ImageCacheCallback callback, BitmapHelper.BitmapHelperCallback bitmapCallback) {

        CacheRecord cacheRecord = null;
        File cachedFile = null;
        Content content = null;

        try {

            cacheRecord = CacheDb.fetchCacheRecord(callback.url, false);
            if (cacheRecord == null) {
                Log.w(TAG, "failed to fetch cache record");
                return new Content("failed to fetch cache record");
            }

            cachedFile = new File(fileCacheDir, String.valueOf(cacheRecord.id));

            // A zero access time is treated as no stored file for this record, so the file is not
            // read.
            if (cacheRecord.access > 0) {

                // Non-image types are never decoded; an existing file is enough to count as a hit.
                if (contentTypeNotImage(cacheRecord.contentType)) {
                    if (cachedFile.exists()) {
                        cacheRecord.bitmap = EMPTY_BITMAP;
                    }

                } else {
                    cacheRecord.bitmap = loadFromFile(cachedFile, callback);
                    if (DEBUG && cacheRecord.bitmap == null) {
                        logDebug(TAG, "failed to fetch from file: " + callback.url);
                    }
                }
            }

            if (cacheRecord.bitmap == null) {
                if (DEBUG) logDebug(TAG, "download: " + callback.getDownloadUrl());
                // The stored size is subtracted before downloading again so it is not counted
                // twice; download adds the new file's size.
                if (cacheRecord.size > 0) {
                    filesSize.addAndGet(-cacheRecord.size);
                }
                content = download(cachedFile, callback, bitmapCallback);
                if (content != null && content.error == null) {
                    cacheRecord.bitmap = content.bitmap;
                    cacheRecord.contentType = content.contentType;
                }
            }

            if (cacheRecord.bitmap != null) {
                cacheRecord.access = System.currentTimeMillis();
                // Size is recorded in whole kilobytes, truncated: a 2047-byte file counts as 1.
                cacheRecord.size = cachedFile.length() / 1024;
                flushUpdatedRecords(cacheRecord);

                if (cacheRecord.bitmap != EMPTY_BITMAP) {
                    memoryCache.put(memKey(callback), cacheRecord);
                }

                content = new Content(cacheRecord.contentType, cacheRecord.bitmap);
                return content;
            }

        } catch (OutOfMemoryError e) {
            Utils.logWarning(TAG, e);
            memoryCache.evictAll();
            content = new Content("out of memory");
        }

        // nothing usable was loaded: drop the cached file and its record
        if (cachedFile != null) {
            cachedFile.delete();
        }

        if (cacheRecord != null) {
            List<CacheRecord> cacheRecords = new ArrayList<CacheRecord>();
            cacheRecords.add(cacheRecord);
            CacheDb.deleteCacheRecords(cacheRecords);
        }

        // A null from download (cancelled or undecodable) arrives here as a generic error.
        if (content == null) {
            content = new Content("load: no content");
        }

        return content;
    }

    /**
     * Decodes a stored file at the callback's pixel limit and applies its postProcess; a missing
     * file or an IOException gives null, which makes load download again.
     */
    private static Bitmap loadFromFile(File file, ImageCacheCallback callback) {
        if (!file.exists()) return null;

        int pixelLimit = callback.pixelLimit;
        try {
            Bitmap bitmap = BitmapHelper.open(file, pixelLimit);
            return callback.postProcess(bitmap);

        } catch (IOException e) {
            Utils.logError(TAG, e, null);
            return null;
        }
    }

    /**
     * Downloads into the given file and decodes it. A content type starting with '!' returns an
     * error Content whose message is the rest of the string, as do URL and I/O failures. Null is
     * returned when BitmapHelper gives a null content type (cancelled) or the file cannot be
     * decoded. Each successful download adds one file and its kilobytes to the totals and may
     * start cleanup.
     */
    private static Content download(File file, ImageCacheCallback callback, BitmapHelper.BitmapHelperCallback bitmapCallback) {

        // Recreates the directory if it was removed while the app runs, so the download has
        // somewhere to write.
        if (!fileCacheDir.exists()) {
            Log.w(TAG, "cache dir deleted, recreating");
            Utils.getDir(Utils.getCacheDir(BaconReader.getApplication()), "image-cache");
        }

        String downloadUrl = callback.getDownloadUrl();
        String authHeader = callback.getAuthHeader();
        int pixelLimit = callback.pixelLimit;
        Bitmap bitmap = null;
        try {

            String contentType = BitmapHelper.download(downloadUrl, file, authHeader, bitmapCallback);

            if (contentType != null && contentType.startsWith("!")) {
                return new Content(contentType.substring(1));
            }

            if (contentType == null) {
                if (DEBUG) logDebug(TAG, "cancelled: " + callback.url);
                return null;
            }

            if (contentTypeNotImage(contentType)) {
                bitmap = EMPTY_BITMAP;

            } else {
                bitmap = BitmapHelper.open(file, pixelLimit);

                if (bitmap == null) {
                    Log.w(TAG, "failed to open " + callback.url);
                    return null;
                }

                bitmap = callback.postProcess(bitmap);
            }

            long filesCount1 = filesCount.incrementAndGet();
            long fileKb = file.length() / 1024;
            long filesSize1 = filesSize.addAndGet(fileKb);

            // Cleanup starts once either limit is reached, e.g. at the 1000th file or at 40960 KB
            // on external storage.
            if (filesCount1 >= maxFilesCount || filesSize1 >= maxFilesSize) {
                fileCacheCleanup();
            }

            return bitmap == null ? new Content("failed to download bitmap") : new Content(contentType, bitmap);

        } catch (MalformedURLException e) {
            Utils.logWarning(TAG, e);
            return new Content(Utils.getExceptionMessage(e));

        } catch (IOException e) {
            Utils.logWarning(TAG, e);
            return new Content(Utils.getExceptionMessage(e));
        }
    }

    /**
     * Runs cleanup on a lowest-priority thread. It takes the single cleanup permit first, then
     * waits for all five loader permits, so it starts only after running loads finish and blocks
     * new ones until it is done; both are released in finally.
     */
    private static void fileCacheCleanup() {

        if (!cleanupSemaphore.tryAcquire()) {
            return;
        }

        new Thread() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                try {
                    loaderSemaphore.acquire(5);
                } catch (InterruptedException e) {
                    cleanupSemaphore.release();
                    return;
                }

                try {
                    fileCacheCleanupNoLock();
                } catch (Exception e) {
                    Utils.logError(TAG, e, null);
                } finally {
                    loaderSemaphore.release(5);
                    cleanupSemaphore.release();
                }
            }
        }.start();
    }

    /**
     * Trims the cache to three quarters of each limit (750 files, and 30720 KB for a 40960 KB
     * budget) so cleanup does not trigger again at once. Pending access times are flushed and the
     * totals resynced from CacheDb first, so the LRU order is current. Up to ten batches of 100
     * least recently used records are fetched, each one after the highest access time seen so far.
     */
    private static void fileCacheCleanupNoLock() {
        Log.i(TAG, "cleanup started");

        int maxFiles = 3 * maxFilesCount / 4;
        int maxSize = 3 * maxFilesSize / 4;

        flushUpdatedRecords(null);

        long[] stats = CacheDb.cacheRecordStats();
        if (stats != null) {
            filesCount.set(stats[0]);
            filesSize.set(stats[1]);
        }

        long access = 0;
        for (int i = 0; i < 10; i++) {

            List<CacheRecord> records = CacheDb.fetchLRUCacheRecords(access, maxFilesCount / 10);
            if (records == null) break;

            List<CacheRecord> toDelete = new ArrayList<CacheRecord>();
            long c = filesCount.get();
            long s = filesSize.get();

            // Stops at the end of the batch or once both targets are met, and always keeps at
            // least one file.
            for (int j = 0; j < records.size() && c > 1 && (c > maxFiles || s > maxSize); j++) {
                CacheRecord cacheRecord = records.get(j);
                if (cacheRecord.access > access) {
                    access = cacheRecord.access;
                }

                String name = String.valueOf(cacheRecord.id);
                // Files opened through openCachedFile are skipped and stay both on disk and in the
                // database.
                if (!fileLocks.containsValue(name)) {
                    toDelete.add(cacheRecord);
                    new File(fileCacheDir, name).delete();
                    c = filesCount.decrementAndGet();
                    s = filesSize.addAndGet(-cacheRecord.size);
                }
            }

            if (toDelete.size() > 0) {
                CacheDb.deleteCacheRecords(toDelete);
            }

            // Ends early once both targets are met; otherwise the next batch starts after the
            // newest access time seen.
            if (c == 0 || (c <= maxFiles && s <= maxSize)) {
                break;
            }
        }
        Log.i(TAG, "cleanup finished");
    }

    /**
     * Copies and clears the pending set under its lock, adds the given record if there is one, and
     * writes outside the lock so database work does not block resolve.
     */
    private static void flushUpdatedRecords(CacheRecord cacheRecord) {
        Set<CacheRecord> records = new HashSet<CacheRecord>();
        synchronized (updatedRecords) {
            records.addAll(updatedRecords);
            if (cacheRecord != null) {
                records.add(cacheRecord);
            }
            updatedRecords.clear();
        }
        if (records.size() > 0) {
            CacheDb.updateCacheRecords(records);
        }
    }

    /**
     * Writes pending access times on a new thread, waiting for a loader permit so the write does
     * not overlap cleanup.
     */
    public static void onWentToBackground() {
        new Thread() {
            public void run() {
                try {
                    loaderSemaphore.acquire();
                } catch (InterruptedException e) {
                    return;
                }

                try {
                    flushUpdatedRecords(null);
                } catch (Exception e) {
                    Utils.logError(TAG, e, null);
                } finally {
                    loaderSemaphore.release();
                }
            }
        }.start();
    }

    /**
     * Returns the stored file for a URL and registers it under the caller, so cleanup leaves it
     * alone until closeCachedFile is called with the same caller. Returns null when interrupted,
     * when no record with an access time exists, or when the file is gone.
     */
    public static File openCachedFile(Object caller, String url) {
        try {
            loaderSemaphore.acquire();
        } catch (InterruptedException e) {
            return null;
        }

        try {
            CacheRecord cacheRecord = CacheDb.fetchCacheRecord(url, true);
            if (cacheRecord == null || cacheRecord.access == 0) {
                Log.w(TAG, "no cache record");
                return null;
            }

            File file = new File(fileCacheDir, String.valueOf(cacheRecord.id));
            if (!file.exists()) {
                Log.w(TAG, "no such file");
                return null;
            }

            fileLocks.put(caller, file.getName());
            Log.d(TAG, "files locked: " + fileLocks.size());

            return file;

        } finally {
            loaderSemaphore.release();
        }
    }

    public static void closeCachedFile(Object caller) {
        fileLocks.remove(caller);
    }

    /**
     * Deletes the stored file and its record and subtracts them from the totals; it returns false
     * and changes nothing when the record or file is missing or the delete fails.
     */
    protected static boolean deleteCachedFile(String url) {
        try {
            loaderSemaphore.acquire();
        } catch (InterruptedException e) {
            return false;
        }

        try {
            CacheRecord cacheRecord = CacheDb.fetchCacheRecord(url, true);
            if (cacheRecord == null || cacheRecord.access == 0) {
                Log.w(TAG, "no cache record");
                return false;
            }

            File file = new File(fileCacheDir, String.valueOf(cacheRecord.id));
            if (!file.exists()) {
                Log.w(TAG, "no such file");
                return false;
            }

            boolean deleted = file.delete();
            if (!deleted) {
                Log.w(TAG, "failed to delete " + file.getAbsolutePath());
                return false;
            }

            List<CacheRecord> cacheRecords = new ArrayList<CacheRecord>();
            cacheRecords.add(cacheRecord);
            CacheDb.deleteCacheRecords(cacheRecords);
            filesCount.decrementAndGet();
            filesSize.addAndGet(-cacheRecord.size);
            return true;

        } finally {
            loaderSemaphore.release();
        }
    }

    /**
     * Removes only the entry for this exact pixel limit; the same URL cached at other limits
     * stays.
     */
    public static void evictMemory(String url, int pixelLimit) {
        String key = memKey(url, pixelLimit);
        memoryCache.remove(key);
    }

    public static void evictMemory() {
        memoryCache.evictAll();
    }

    static int getMaxMemorySize() {
        return maxMemorySize;
    }


    /**
     * Result of a resolve: either a content type with a bitmap, or an error message with the other
     * two fields null.
     */
    static class Content {
        final String contentType;
        final Bitmap bitmap;
        final String error;

        Content(String error) {
            this.contentType = null;
            this.bitmap = null;
            this.error = error;
        }

        Content(String contentType, Bitmap bitmap) {
            this.contentType = contentType;
            this.bitmap = bitmap;
            this.error = null;
        }
    }

    /**
     * Per-request state passed through the cache; subclasses override the hooks for download URL,
     * auth header, post-processing and progress. The stopped flag is shared across threads, hence
     * atomic.
     */
    protected static abstract class ImageCacheCallback {
        protected final String url;
        final int pixelLimit;
        AtomicBoolean stopped = new AtomicBoolean();

        ImageCacheCallback(String url, int pixelLimit) {
            this.url = url;
            this.pixelLimit = pixelLimit;
        }

        String getDownloadUrl() {
            return url;
        }

        String getAuthHeader() {
            return null;
        }

        Bitmap postProcess(Bitmap input) {
            return input;
        }

        protected void onQueued() {
        }

        protected void onDownload(int bytesReceived, int bytesTotal) {
        }

        protected abstract void onResolved(Content content);
    }

    private static String memKey(ImageCacheCallback callback) {
        return memKey(callback.url, callback.pixelLimit);
    }

    /**
     * Combines URL and pixel limit, e.g. "a.jpg" at 100 gives "a.jpg@100", so one image decoded at
     * different sizes gets separate entries.
     */
    private static String memKey(String url, int pixelLimit) {
        return url + "@" + pixelLimit;
    }

    /**
     * Keeps only the last 30 characters of the message, such as the tail of a long URL.
     */
    private static void logDebug(String tag, String msg) {
        if (msg != null) {
            msg = tag + ": " + msg.substring(Math.max(0, msg.length() - 30));
        } else {
            msg = tag;
        }
        Log.d(TAG, msg);
    }

    /**
     * Renames the directory to a sibling named "deleted" and removes it with an rm -r process
     * without waiting for it to finish; only an IOException from exec is caught and logged.
     */
    protected static void removeDir(File dir) {
        try {
            File newDir = new File(dir.getParentFile(), "deleted");
            dir.renameTo(newDir);
            String command = "rm -r " + newDir.getAbsolutePath();
            Runtime.getRuntime().exec(command);
        } catch (IOException e1) {
            Utils.logError(TAG, e1, null);
        }
    }

    /**
     * Types that are stored as files but never decoded into bitmaps.
     */
    private static boolean contentTypeNotImage(String contentType) {
        return contentTypeIsGif(contentType) || contentTypeIsVideo(contentType) || contentTypeIsDash(contentType) || contentTypeIsOctet(contentType);
    }

    public static boolean contentTypeIsGif(String contentType) {
        return contentType != null && contentType.equals("image/gif");
    }

    public static boolean contentTypeIsVideo(String contentType) {
         return contentType != null && (contentType.equals("video/mp4") || contentType.equals("video/webm"));
    }

    public static boolean contentTypeIsHls(String contentType) {
        return contentType != null && contentType.equals("video/m3u8");
    }

    public static boolean contentTypeIsDash(String contentType) {
        return contentType != null && contentType.equals("application/dash xml");
    }

    public static boolean contentTypeIsOctet(String contentType) {
        return contentType != null && contentType.equals("application/octet-stream");
    }
}
