/*
 * Counts started activities to tell foreground from background. The first start triggers
 * foreground work: a message check and a refresh of subreddits and friends. The stop that brings
 * the count back to zero triggers background work such as cache handling, flushing visited links
 * and stopping GIFs.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.util.Log;

import com.cysario.baconreader.data.Friends;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.MessageManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.gif.GifImageView;
import com.cysario.baconreader.imagecache.ImageCache;

public class BackgroundManager {

	private static final String TAG = "BackgroundManager";
	/**
	 * Counts activities between onStart and onStop. Zero means background, and it is also zero
	 * before any activity starts.
	 */
	private static int activityCount = 0;

	public static void onActivityStarted(Activity a) {
		if (activityCount == 0) onEnteredForeground(a);
		activityCount++;
	}
	
	public static void onActivityStopped(Activity a) {
		// A stop with no matching start is ignored, so the count never goes negative.
		if (activityCount > 0) {
			activityCount--;
			if (activityCount == 0) onWentToBackground(a);
		}
	}
	
	public static boolean isInBackground() {
		return activityCount == 0;
	}
	
	private static void onEnteredForeground(Activity a) {
		Log.v(TAG, "entered foreground");
		MessageManager.checkNow();
		SubredditManager.onEnteredForeground();
		Friends.onEnteredForeground(a);
	}
	
	private static void onWentToBackground(Activity a) {
		Log.v(TAG, "went to background");
		ImageCache.onWentToBackground();
		MessageManager.onWentToBackground();
		LinksetManager.flushVisited();
		GifImageView.stopAll();
	}

}
