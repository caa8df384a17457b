/*
 * Home-screen widget provider that shows a scrolling list of posts for the linkset stored per
 * widget id in Preferences.WidgetPref. initWidget skips widgets that have no stored linkset.
 * Otherwise it draws the views and schedules periodic refreshes through ListWidgetScheduler.
 * update picks a themed layout, binds the list to NewsExtWidgetListService, and attaches pending
 * intents for the title, logo, list rows, compose and refresh buttons. A refresh tap returns as a
 * broadcast to onReceive, which reruns initWidget, and deleting a widget clears its interval,
 * linkset and scheduled work.
 */
package com.cysario.baconreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.services.NewsExtWidgetListService;
import com.cysario.baconreader.services.workmanager.ListWidgetScheduler;
import com.cysario.baconreader.ui.main.MainActivity;

public class NewsExtWidget extends AppWidgetProvider {
	
	private static final String TAG = "NewsExtWidget";
	private static final String APP_WIDGET_ID = "appWidgetId";
	/**
	 * Custom broadcast action set on the refresh button's intent and matched in onReceive.
	 */
	private static final String REFRESH_CLICKED = "automaticWidgetSyncButtonClick";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for(int appWidgetId : appWidgetIds)
			initWidget(context,appWidgetManager,appWidgetId);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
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
		// Per-widget cleanup so the stored interval, linkset and scheduled job do not outlive the
		// removed widget.
		for(int appWidgetId : appWidgetIds){
			Preferences.WidgetPref.removeUpdateInterval(appWidgetId);
			LinksetManager.releaseLinkset(appWidgetId);
			new ListWidgetScheduler(appWidgetId).cancel();
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	public static void initWidget(Context context,AppWidgetManager manager,int appWidgetId){
		String linksetKeyString = Preferences.WidgetPref.getLinkset(appWidgetId);
		// A widget whose configuration never stored a linkset is left untouched, with no views
		// pushed and no refresh scheduled.
		if(linksetKeyString == null) 
			return;
		update(context,manager,appWidgetId,null);
		new ListWidgetScheduler(appWidgetId).schedule();
	}
	
	public static void update(Context context,AppWidgetManager manager,int appWidgetId,String error){
		// Theme 1 selects the dark layout, 2 the black one, and any other value keeps the light
		// layout.
		int theme = Preferences.WidgetPref.getTheme(appWidgetId);
		int layoutId = R.layout.ext_widget_light;
		switch (theme) {
		case 1:
			layoutId = R.layout.ext_widget_dark;
			break;
		case 2:
			layoutId = R.layout.ext_widget_black;
			break;
		default:
			break;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(),layoutId);
		//set up list view intent and send to remote
		Intent intentService = new Intent(context,NewsExtWidgetListService.class);
		intentService.putExtra(APP_WIDGET_ID, appWidgetId);
		// Intent equality ignores extras, so putting the intent's own URI form in its data makes
		// each widget's service intent distinct; without it, widgets could share one remote
		// adapter.
		intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(R.id.listview, intentService);
		//title opens the linkset in the app
		LinksetKey lk = LinksetKey.valueOf(Preferences.WidgetPref.getLinkset(appWidgetId));
		// The header shows the linkset's reddit title and its sort name in upper case.
		views.setTextViewText(R.id.subreddit, lk.redditId.getTitle());
		views.setTextViewText(R.id.sort, lk.getSortTitle().toUpperCase());
		LinksetKey newLk = new LinksetKey(lk.redditId, lk.sort, lk.sortTime, lk.query);
		Intent launchMainActivity = new Intent(context,MainActivity.class);
		launchMainActivity.putExtra("spongebob", newLk.toString());
		// Using appWidgetId as the request code gives each widget its own PendingIntent, so
		// FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
		PendingIntent launchMainPI = PendingIntent.getActivity(context, appWidgetId, launchMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.title_layout, launchMainPI);
		//logo
		views.setOnClickPendingIntent(R.id.widgetLogo, launchMainPI);
		//listview
		Intent newsNavPI = new Intent();
		// Clicks on list rows work by merging each row's fill-in intent into this empty template.
		views.setPendingIntentTemplate(R.id.listview, 
				PendingIntent.getActivity(context, appWidgetId, newsNavPI, PendingIntent.FLAG_UPDATE_CURRENT|Intent.FILL_IN_COMPONENT));
		//empty view
		views.setEmptyView(R.id.listview, R.id.empty);
		// With an error, the empty view's title is blanked and the message is shown as its text.
		if( error != null ){
			views.setTextViewText(R.id.empty_title, "");
			views.setTextViewText(R.id.empty_text, error == null ? "No new posts" : error );
		}
		//compose page
		Intent compose = new Intent(context,SubmitActivity.class);
		PendingIntent composePI = PendingIntent.getActivity(context, appWidgetId, compose, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.compose, composePI);
		// Compose is hidden when there is no current session.
		if( !SessionManager.hasCurrent())
			views.setViewVisibility(R.id.compose,View.GONE);
		// REFRESH button
		Intent refresh = new Intent(context,NewsExtWidget.class);
		refresh.setAction(REFRESH_CLICKED);
		refresh.putExtra(APP_WIDGET_ID, appWidgetId);
		// The per-widget data URI keeps refresh intents distinct even though they all use request
		// code 0.
		refresh.setData(Uri.withAppendedPath(Uri.parse("://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent refreshPI = PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.refresh, refreshPI);
		//scroll to top
		views.setScrollPosition(R.id.listview, 0);
		//update
		manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
		manager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so the standard update and delete broadcasts still reach onUpdate and
		// onDeleted.
		super.onReceive(context, intent);
		if(REFRESH_CLICKED.equals(intent.getAction())){
			// If the extra is missing, the id defaults to 0.
			int appWidgetId = intent.getIntExtra(APP_WIDGET_ID, 0);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			initWidget(context, manager, appWidgetId);
		}
	}

}
