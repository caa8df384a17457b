// Stand-in for ExoPlayer's DefaultAnalyticsListener (gone from the served ExoPlayer 2.14.2): only the members this project calls.
package com.google.android.exoplayer2.analytics;

/** The older callback name: 2.14 reports the audio session through onAudioSessionIdChanged, passed on here. */
public abstract class DefaultAnalyticsListener implements AnalyticsListener {
    public void onAudioSessionId(EventTime eventTime, int audioSessionId) {}

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
        onAudioSessionId(eventTime, audioSessionId);
    }
}
