/*
 * Home-screen widget provider that shows one link at a time, with its title, score, subreddit, an
 * optional thumbnail and prev/next arrows. initWidget schedules NewsWidgetScheduler work and draws
 * a loading placeholder. update is then called with a Link and an optional Bitmap to draw real
 * content. Arrow taps broadcast PREV or NEXT with the widget id to WidgetActionReceiver.
 * updateWithError swaps the content for a message, and deletion clears the stored interval, the
 * linkset and the scheduled work.
 */
package com.cysario.baconreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.services.WidgetActionReceiver;
import com.cysario.baconreader.services.workmanager.NewsWidgetScheduler;

public class NewsWidget extends AppWidgetProvider {
	
	private static final String TAG = "NewsWidget";

	@Override
	public void onUpdate(Context context,AppWidgetManager appwidgetManager,int[] appWidgetIds){
		for(int appwidgetId : appWidgetIds)
			initWidget(context,appwidgetManager,appwidgetId);
		super.onUpdate(context, appwidgetManager, appWidgetIds);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Per-widget cleanup, matching the scheduler started in initWidget.
		for(int appWidgetId : appWidgetIds){
			Preferences.WidgetPref.removeUpdateInterval(appWidgetId);
			LinksetManager.releaseLinkset(appWidgetId);
			new NewsWidgetScheduler(appWidgetId).cancel();
		}
		super.onDeleted(context, appWidgetIds);
	}

	public static void initWidget(Context context,AppWidgetManager manager,int appWidgetId){
		String linksetKeyString = Preferences.WidgetPref.getLinkset(appWidgetId);
		// A widget with no stored linkset gets neither scheduled work nor a placeholder.
		if(linksetKeyString == null) 
			return;
		new NewsWidgetScheduler(appWidgetId).schedule();
		update(context,manager,appWidgetId,null,null);
	}
	
	public static void update(Context context,AppWidgetManager manager,int appWidgetId,Link link,Bitmap thumbnail){
		int theme = Preferences.WidgetPref.getTheme(appWidgetId);
		int layoutId = R.layout.widget_light;
		// Theme 1 selects the dark layout, 2 the black one, and anything else keeps the light
		// layout.
		switch (theme) {
		case 1:
			layoutId = R.layout.widget_dark;
			break;
		case 2:
			layoutId = R.layout.widget_black;
			break;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(),layoutId);
		// A null link means content is not loaded yet; the placeholder is pushed with no click
		// targets and the method returns.
		if(link == null){
			views.setTextViewText(R.id.widgetArticleTitle, "Loading...");
			views.setTextViewText(R.id.widgetArticleSubTitle, "BaconReader is loading some fresh stories from reddit.");
			views.setViewVisibility(R.id.widgetThumbnail, View.GONE);
			manager.updateAppWidget(appWidgetId, views);
			return;
		}
		//links
		CharSequence spannable = TitleSpanner.getWidgetSpannable(context, link.title, link.link_flair_text,theme);
		views.setTextViewText(R.id.widgetArticleTitle, spannable);
		// For example, a score of 42 in subreddit android reads "42 pts in r/android".
		views.setTextViewText(R.id.widgetArticleSubTitle, link.score+" pts in r/"+link.subreddit);
		//thumbnail, also opens the link in a browser
		if(thumbnail != null){
			views.setViewVisibility(R.id.widgetThumbnail, View.VISIBLE);
			views.setImageViewBitmap(R.id.widgetThumbnail, thumbnail);
			Intent intent = LinkProcessor.getBrowserIntent(context, link);
			intent.setData(Uri.parse(link.url));
			// Launched from outside any activity, so the activity starts in a new task that
			// replaces any existing one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widgetThumbnail, pending);
		}else{
			views.setViewVisibility(R.id.widgetThumbnail, View.GONE);
		}
		//titles
		Intent commentIntent = new Intent();
		commentIntent.setClass(context, DetailActivity.class);
		// Putting the link id in the data makes intents for different links compare as different,
		// since extras are ignored in that comparison.
		commentIntent.setData(Uri.parse(link.id));
		commentIntent.putExtra("link", link);
		commentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, commentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appWidgetContainer, pending);
		//arrows
		Intent left = new Intent(context,WidgetActionReceiver.class);
		left.setAction("PREV");
		left.putExtra("appWidgetId", appWidgetId);
		// Flag 0 reuses an existing matching PendingIntent; the PREV and NEXT actions keep the two
		// arrows apart, and the request code keeps widgets apart.
		pending = PendingIntent.getBroadcast(context, appWidgetId, left, 0);
		views.setOnClickPendingIntent(R.id.prevArrow, pending);
		Intent right = new Intent(context,WidgetActionReceiver.class);
		right.setAction("NEXT");
		right.putExtra("appWidgetId", appWidgetId);
		pending = PendingIntent.getBroadcast(context, appWidgetId, right, 0);
		views.setOnClickPendingIntent(R.id.nextArrow, pending);
		//log
		Diagnostics.e(TAG, "Update "+appWidgetId);
		//update
		manager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Shows an error message in place of a post; here themes 1 and 2 both select the black layout.
	 */
	public static void updateWithError(Context context,AppWidgetManager manager,int appWidgetId,String message){
		int theme = Preferences.WidgetPref.getTheme(appWidgetId);
		int layoutId = R.layout.widget_light;
		switch (theme) {
		case 1:
		case 2:
			layoutId = R.layout.widget_black;
			break;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(),layoutId);
		// The title becomes a single space and the message goes into the subtitle; no click
		// intents are attached in this state.
		views.setTextViewText(R.id.widgetArticleTitle, " ");
		views.setTextViewText(R.id.widgetArticleSubTitle, message);
		views.setViewVisibility(R.id.widgetThumbnail, View.GONE);
		manager.updateAppWidget(appWidgetId, views);
	}
	
}
