/*
 * Decodes a cached gif file off the main thread, then steps through its frames on the main thread.
 * play starts a background load through ImageCache, and the result is adopted only if it still
 * belongs to the latest request. A generation counter shared by play and stop marks older loads as
 * stale. Once a decoder is held, nextFrame reposts itself while playing; pause removes it, and
 * stop frees the decoder and the cached file.
 */
package com.cysario.baconreader.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.imagecache.ImageCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Plays an animated gif that the image cache already holds for its url. Frames are shown as
 * bitmaps. States: 0 stopped, 1 playing, 2 paused; while loaded the cached file stays locked
 * against cleanup.
 */
public class GifImageView extends ImageView {
    private static final String TAG = "GifImageView";
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * Weak keys let views be garbage-collected without being removed here; stopAll uses the set to
     * reach every live instance.
     */
    private static final Set<GifImageView> views = Collections.newSetFromMap(new WeakHashMap<GifImageView, Boolean>());

    public int debugCode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private StandardGifDecoder decoder;
    private int state = STATE_STOPPED;
    /**
     * Bumped by each load in play and by stop; a load result whose number differs from the current
     * value is discarded.
     */
    private int generation;

    public GifImageView(Context context) {
        super(context);
        views.add(this);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        views.add(this);
    }

    public static void stopAll() {
        // Walks a snapshot array rather than the weak set itself, whose entries can vanish as
        // views are collected.
        for (GifImageView view : views.toArray(new GifImageView[0])) {
            view.stop();
        }
    }

    public void setUrl(String url) {
        // Repeating the same non-null url keeps the current playback. Any other value, null
        // included, stops first, so the old decoder and cached file are released.
        if (url != null && url.equals(this.url)) return;
        stop();
        this.url = url;
    }

    public int getState() {
        return state;
    }

    public void play() {
        play(false);
    }

    /**
     * Starts (or resumes) the animation; with paused true only the first frame is shown.
     */
    public void play(final boolean paused) {
        state = paused ? STATE_PAUSED : STATE_PLAYING;
        // A loaded decoder is reused. Removing the pending nextFrame first keeps two frame loops
        // from running at once, and a paused call leaves the current frame on screen.
        if (decoder != null) {
            handler.removeCallbacks(nextFrame);
            if (!paused) handler.post(nextFrame);
            return;
        }
        final String source = url;
        // Example: play takes generation 3; if stop runs before the load ends, generation becomes
        // 4 and the result is thrown away.
        final int loading = ++generation;
        Tasks.inst().add(new Runnable() {
            @Override
            public void run() {
                final StandardGifDecoder loaded = load(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != generation || state == STATE_STOPPED || loaded == null) {
                            if (loaded != null) loaded.clear();
                            // The cached file is closed for a failed current load or a stopped
                            // view; a stale result while a newer load is pending leaves the file
                            // to that load.
                            if (loading == generation || state == STATE_STOPPED) ImageCache.closeCachedFile(GifImageView.this);
                            return;
                        }
                        decoder = loaded;
                        showFrame();
                        // In the paused state only the first frame is shown and no loop starts.
                        if (state == STATE_PLAYING) handler.postDelayed(nextFrame, decoder.getNextDelay());
                    }
                });
            }
        });
    }

    public void pause() {
        if (state == STATE_PLAYING) state = STATE_PAUSED;
        handler.removeCallbacks(nextFrame);
    }

    public void stop() {
        state = STATE_STOPPED;
        generation++;
        handler.removeCallbacks(nextFrame);
        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
        ImageCache.closeCachedFile(this);
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (decoder == null || state != STATE_PLAYING) return;
            decoder.advance();
            showFrame();
            // A floor of 20 ms stops frames with a zero or tiny delay from reposting continuously;
            // a delay of 0 becomes 20.
            handler.postDelayed(this, Math.max(decoder.getNextDelay(), 20));
        }
    };

    private void showFrame() {
        Bitmap frame = decoder.getNextFrame();
        if (frame != null) setImageBitmap(frame);
    }

    private StandardGifDecoder load(String source) {
        File file = source == null ? null : ImageCache.openCachedFile(this, source);
        if (file == null) return null;
        // The whole file goes into one array sized from its length; a short read leaves the tail
        // as zeros for the decoder to judge.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            Log.w(TAG, debugCode + "). cannot read " + source, e);
            return null;
        }
        StandardGifDecoder gif = new StandardGifDecoder(bitmapProvider);
        if (gif.read(data) != GifDecoder.STATUS_OK || gif.getFrameCount() == 0) {
            Log.w(TAG, debugCode + "). not a gif: " + source);
            return null;
        }
        // Moves the decoder onto frame 0, so the first getNextFrame in showFrame draws the first
        // frame.
        gif.advance();
        return gif;
    }

    /**
     * Allocates a fresh bitmap or array on every request and ignores releases, leaving reuse to
     * the garbage collector.
     */
    private static final GifDecoder.BitmapProvider bitmapProvider = new GifDecoder.BitmapProvider() {
        @Override public Bitmap obtain(int width, int height, Bitmap.Config config) { return Bitmap.createBitmap(width, height, config); }
        @Override public void release(Bitmap bitmap) { }
        @Override public byte[] obtainByteArray(int size) { return new byte[size]; }
        @Override public void release(byte[] bytes) { }
        @Override public int[] obtainIntArray(int size) { return new int[size]; }
        @Override public void release(int[] array) { }
    };
}
