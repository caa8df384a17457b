/*
 * Turns a tap on a NewsWidget arrow into a step of +1 (NEXT) or -1 (PREV) and passes it with the
 * widget id to NewsWidgetScheduler.show. goAsync keeps the broadcast open while Tasks runs that
 * blocking call, and finish releases it afterwards.
 */
package com.cysario.baconreader.services;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.services.workmanager.NewsWidgetScheduler;

/**
 * Handles the NewsWidget arrows: "PREV" and "NEXT" show the previous or next story.
 */
public class WidgetActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final int step = "NEXT".equals(intent.getAction()) ? 1 : "PREV".equals(intent.getAction()) ? -1 : 0;
		final int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		// Any other action gives a step of 0, so it is dropped here, as is an intent without a
		// widget id.
		if (step == 0 || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

		final Context appContext = context.getApplicationContext();
		final PendingResult result = goAsync();
		Tasks.inst().add(new Runnable() {
			@Override
			public void run() {
				try {
					NewsWidgetScheduler.show(appContext, appWidgetId, step, false);
				} finally {
					// finish sits in finally so the broadcast is released even when show throws.
					result.finish();
				}
			}
		});
	}
}
