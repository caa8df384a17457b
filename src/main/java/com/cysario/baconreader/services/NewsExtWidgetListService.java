/*
 * Builds the rows of one widget's story list. The system asks onGetViewFactory for a factory per
 * widget id. The factory reloads its links through ListWidgetScheduler in onDataSetChanged, then
 * renders one row per link in the widget's theme colors. Each row carries a fill-in intent that
 * opens the story's detail screen.
 */
package com.cysario.baconreader.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cysario.baconreader.DetailActivity;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.services.workmanager.ListWidgetScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the story rows of a NewsExtWidget list: title and "score pts in r/sub"; a tap opens
 * the story's comments.
 */
public class NewsExtWidgetListService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A missing extra gives INVALID_APPWIDGET_ID, which is still passed on to the loader and
		// the theme lookup.
		int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		return new ListFactory(getApplicationContext(), appWidgetId);
	}

	private static class ListFactory implements RemoteViewsFactory {
		private final Context context;
		private final int appWidgetId;
		private List<Link> links = new ArrayList<>();

		ListFactory(Context context, int appWidgetId) {
			this.context = context;
			this.appWidgetId = appWidgetId;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			try {
				// A failed load replaces the list with an empty one, so the widget shows no rows
				// rather than the previous ones.
				links = ListWidgetScheduler.loadLinks(context, appWidgetId, false);
			} catch (IOException e) {
				links = new ArrayList<>();
			}
		}

		@Override
		public void onDestroy() {
			links.clear();
		}

		@Override
		public int getCount() {
			return links.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Link link = links.get(position);
			int theme = Preferences.WidgetPref.getTheme(appWidgetId);
			// Every theme other than THEME_LIGHT gets white and light gray text.
			boolean light = theme == Preferences.WidgetPref.THEME_LIGHT;

			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.ext_widget_item);
			row.setTextViewText(android.R.id.text1, TitleSpanner.getWidgetSpannable(context, link.title, link.link_flair_text, theme));
			row.setTextViewText(android.R.id.text2, link.score + " pts in r/" + link.subreddit);
			row.setTextColor(android.R.id.text1, light ? Color.BLACK : Color.WHITE);
			row.setTextColor(android.R.id.text2, light ? Color.DKGRAY : Color.LTGRAY);

			Intent comments = new Intent(context, DetailActivity.class);
			// Setting the link id as the data makes intents for different links differ under
			// Intent.filterEquals.
			comments.setData(Uri.parse(link.id));
			comments.putExtra("link", link);
			comments.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both text views carry the same fill-in intent, so a tap on either opens the
			// comments.
			row.setOnClickFillInIntent(android.R.id.text1, comments);
			row.setOnClickFillInIntent(android.R.id.text2, comments);
			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the widget host use its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are list positions, which shift when the list reloads, so they are not reported
			// as stable.
			return false;
		}
	}
}
