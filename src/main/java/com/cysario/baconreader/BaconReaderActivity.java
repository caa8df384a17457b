/*
 * Base activity that ties each screen into shared lifecycle tracking. It registers with
 * ActivityStackSession while alive, reports start and stop to BackgroundManager and Flurry, and
 * forwards pause and resume to the Review singleton. It also exposes its launch intent and a
 * destroyed flag for the activity switcher.
 */
package com.cysario.baconreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cysario.baconreader.analytics.FlurryHelper;

public abstract class BaconReaderActivity extends AppCompatActivity {
	protected Review review;
	/**
	 * The switcher task reads this flag on devices below API 17.
	 */
	private boolean destroyed = false;
	private boolean isScreenOnEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.review = Review.instance();
		ActivityStackSession.add(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		review.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		review.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startFlurrySession(this);
		BackgroundManager.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.stopFlurrySession(this);
		BackgroundManager.onActivityStopped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		ActivityStackSession.remove(this);
	}

	public boolean isActivityDestroyed() {
		return destroyed;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns the activity's own intent object, which the switcher then changes by setting its
	 * class and adding flags.
	 */
	public Intent getIntentForSwitcherTask() {
		return super.getIntent();
	}

	public void keepScreenOn(boolean enable) {
		// When the preference is off, nothing changes, not even isScreenOnEnabled.
		if (! Preferences.keepScreenOn()) return;
		if (enable && !isScreenOnEnabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else if (!enable && isScreenOnEnabled) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isScreenOnEnabled = enable;
	}
}
