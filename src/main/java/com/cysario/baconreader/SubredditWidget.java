/*
 * Draws the home-screen widget that shows one chosen subreddit's title and opens the main screen
 * on it when tapped. The system calls onUpdate with the ids of the instances to refresh, and the
 * configuration screen calls update directly once a subreddit is saved. Each instance reads its
 * subreddit from the widget preference keyed by its id, so that preference must be set before
 * update runs.
 */
package com.cysario.baconreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.ui.main.MainActivity;

public class SubredditWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// The bare layout goes to every instance of this provider first; each id in appWidgetIds
		// then gets its filled-in view below.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.subreddit_widget);

		ComponentName thisWidget = new ComponentName(context,
				SubredditWidget.class);

		appWidgetManager.updateAppWidget(thisWidget, updateViews);

		for (int appWidgetId : appWidgetIds) {
			update(appWidgetId, context, appWidgetManager);
		}
	}

	public static void update(int appWidgetId, Context context,
			AppWidgetManager appWidgetManager) {
		String subreddit = Preferences.WidgetPref
				.getSubreddit(appWidgetId);
		RedditId reddit = RedditId.valueOf(subreddit);

		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.subreddit_widget);
		widgetView.setTextViewText(R.id.widgetArticleTitle, reddit.getTitle());

		// Have to make a new pending intent everytime or the Extra extras wont
		// be updated in the intent
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Long.toString(System.currentTimeMillis()));
		// NEW_TASK is needed because the launch comes from outside an activity, and CLEAR_TASK
		// replaces whatever task MainActivity already had.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("redditId", reddit.toString());

		// Using the widget id as the request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT swaps in the new extras when one already exists.
		PendingIntent pendingIntent = PendingIntent
				.getActivity(context, appWidgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		widgetView.setOnClickPendingIntent(R.id.appWidgetContainer,
				pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, widgetView);
	}
}
