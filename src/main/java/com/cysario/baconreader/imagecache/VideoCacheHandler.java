/*
 * Keeps one shared ExoPlayer download cache alive while at least one player container is
 * registered. Containers call add and remove on the singleton; the first add creates a VideoCache,
 * and the remove that leaves the list empty releases its SimpleCache and drops it. Containers are
 * held through weak references, and collected ones are pruned during remove. The SimpleCache
 * itself is built lazily on the first videoUpstreamCache call.
 */
package com.cysario.baconreader.imagecache;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.Diagnostics;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoCacheHandler {
    private static final String TAG = "VideoCacheHandler";
    private static final boolean DEBUG = Diagnostics.DEBUG;

    private static VideoCacheHandler self = null;

    /**
     * A cleared reference still counts toward the size until remove prunes it.
     */
    private List<Reference<IExoPlayerContainer>> refs = new ArrayList<>();
    /**
     * Non-null only between the first add and the remove that empties refs.
     */
    public VideoCache videoCache = null;

    private VideoCacheHandler() {
    }

    public static VideoCacheHandler getInstance() {
        if (self == null) {
            self = new VideoCacheHandler();
        }
        return self;
    }

    private void create() {
        if (DEBUG) Diagnostics.i(TAG, "create isCreating=" + (videoCache == null));
        if (videoCache == null) videoCache = new VideoCache();
    }

    private void destroy() {
        if (DEBUG) Diagnostics.i(TAG, "destroy");
        if (videoCache != null) {
            videoCache.releaseVideoUpstreamCache();
            videoCache = null;
        }
    }

    public void add(IExoPlayerContainer container) {
        // Only an empty list triggers create, and create keeps an existing cache, so it is never
        // replaced here.
        if (refs.size() == 0) create();
        refs.add(new WeakReference<>(container));

        if (DEBUG) Diagnostics.i(TAG, "add " + container + " size=" + refs.size());
    }

    /**
     * Drops the first entry equal to the container plus every cleared reference in one pass;
     * removing a container that was never added can still prune the list to empty and release the
     * cache.
     */
    public void remove(IExoPlayerContainer container) {
        Iterator<Reference<IExoPlayerContainer>> it = refs.iterator();
        boolean found = false;
        while (it.hasNext()) {
            IExoPlayerContainer c = it.next().get();
            if (c == null) {
                it.remove();
            } else if (!found && c.equals(container)) {
                it.remove();
                found = true;
            }
        }

        if (DEBUG) Diagnostics.i(TAG, "remove " + container + " size=" + refs.size());
        if (refs.size() == 0) destroy();
    }

    public interface IExoPlayerContainer {
    }

    public static class VideoCache {
        private final Context context = BaconReader.getApplication();
        private Cache videoUpstreamCache = null;

        public Cache videoUpstreamCache() {
            if (videoUpstreamCache == null) {
                // 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB); spans used least recently are
                // evicted beyond that size.
                long maxBytes = 100 * 1024 * 1024;
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxBytes);
                // Kept under the app cache directory, which the system may clear.
                File cacheDir = new File(context.getCacheDir(), "details-media");
                videoUpstreamCache = new SimpleCache(cacheDir, evictor);
            }
            return videoUpstreamCache;
        }

        /**
         * ExoPlayer allows only one SimpleCache per directory at a time, so releasing lets a later
         * VideoCache open a new one on the same folder.
         */
        void releaseVideoUpstreamCache() {
            if (videoUpstreamCache != null) {
                videoUpstreamCache.release();
                videoUpstreamCache = null;
            }
        }
    }
}
