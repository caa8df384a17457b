/*
 * Wraps a single ExoPlayer. playVideo replaces any current player with a new one fed by a data
 * source chosen at that moment, and the control methods act on it only while it exists. Apart from
 * the replacement in playVideo, the player is freed only by releasePlayer, which callers must call
 * when done.
 */
package com.cysario.baconreader.media;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.cysario.baconreader.imagecache.VideoCacheHandler;

/**
 * Owns one ExoPlayer at a time for a media page. Playback goes through the shared video cache
 * while a container has it open (see VideoCacheHandler), otherwise straight to the network.
 */
public class VideoHandler {

    /**
     * Null before the first playVideo and after releasePlayer; every control method checks for
     * that and then does nothing.
     */
    private SimpleExoPlayer player;

    /**
     * Releases any previous player, then starts the url with playWhenReady set.
     */
    public void playVideo(Context context, String url) {
        releasePlayer();
        player = new SimpleExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(getDataSourceFactory(context)))
                .build();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private DataSource.Factory getDataSourceFactory(Context context) {
        DataSource.Factory upstream = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "BaconReader"));
        // The cache is read once per playVideo, so a player built while no cache is open stays
        // uncached even if one opens later.
        VideoCacheHandler.VideoCache videoCache = VideoCacheHandler.getInstance().videoCache;
        if (videoCache == null) return upstream;
        // Reads go through the cache and fall back to the network source on a miss.
        return new CacheDataSource.Factory()
                .setCache(videoCache.videoUpstreamCache())
                .setUpstreamDataSourceFactory(upstream);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void toggleVideoPlaying() {
        if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    public void pauseVideo() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resumeVideo() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void restartVideo() {
        if (player != null) {
            // Together with playWhenReady, a paused or ended video plays again from the start.
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }
    }

    public void enableRepeatMode(boolean repeat) {
        // With one media item, REPEAT_MODE_ALL loops that video.
        if (player != null) player.setRepeatMode(repeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    public void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
