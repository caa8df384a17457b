/*
 * Drives a single-story widget. show loads the widget's links through
 * ListWidgetScheduler.loadLinks and picks one by a position stored per widget in Preferences. It
 * then fetches that story's thumbnail with Glide and passes both to NewsWidget.update. The
 * Executor calls show with refresh, so each scheduled run reloads and goes back to the first
 * story. WidgetActionReceiver calls it without refresh and with a step of +1 or -1.
 */
package com.cysario.baconreader.services.workmanager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.cysario.baconreader.NewsWidget;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.reddit.Link;

import java.io.IOException;
import java.util.List;

/**
 * Keeps one NewsWidget fresh: its Executor reloads the widget's linkset and shows the first
 * story, once now and then every stored widget interval. The arrows step through the stories
 * (WidgetActionReceiver).
 */
public class NewsWidgetScheduler {
    /**
     * Key prefix; the widget id is appended to store each widget's current story index.
     */
    private static final String POSITION = "WidgetPosition";
    private static final int THUMBNAIL_SIZE = 140;

    private final int appWidgetId;

    public NewsWidgetScheduler(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void schedule() {
        ListWidgetScheduler.widgetScheduler(Executor.class, "NewsWidget", appWidgetId).schedule();
    }

    public void cancel() {
        ListWidgetScheduler.widgetScheduler(Executor.class, "NewsWidget", appWidgetId).cancel();
    }

    /**
     * Blocking. refresh reloads the stories and goes back to the first; otherwise moves step
     * stories on (wrapping around) in the links already held.
     */
    public static void show(Context context, int appWidgetId, int step, boolean refresh) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (Preferences.WidgetPref.getLinkset(appWidgetId) == null) return;
        List<Link> links;
        try {
            links = ListWidgetScheduler.loadLinks(context, appWidgetId, refresh);
        } catch (IOException e) {
            NewsWidget.updateWithError(context, manager, appWidgetId, e.getMessage());
            return;
        }
        if (links.isEmpty()) {
            NewsWidget.updateWithError(context, manager, appWidgetId, "No new posts");
            return;
        }
        int position = refresh ? 0 : Preferences.getPrefs().getInt(POSITION + appWidgetId, 0) + step;
        // Java's % keeps the sign, so the modulo is taken twice. Example with 5 links: 0 + (-1) =
        // -1, then (-1 % 5 + 5) % 5 = 4, the last story. A stored 7 after the list shrank to 5
        // links becomes 2.
        position = ((position % links.size()) + links.size()) % links.size();
        Preferences.getEditor().putInt(POSITION + appWidgetId, position).apply();

        Link link = links.get(position);
        NewsWidget.update(context, manager, appWidgetId, link, loadThumbnail(context, link));
    }

    private static Bitmap loadThumbnail(Context context, Link link) {
        // Anything that is not an http or https URL, including null, gives no thumbnail.
        if (!URLUtil.isNetworkUrl(link.thumbnail)) return null;
        try {
            // get() waits for the decoded bitmap. Any failure returns null, so the story is still
            // shown without an image.
            return Glide.with(context.getApplicationContext()).asBitmap().load(link.thumbnail)
                    .submit(THUMBNAIL_SIZE, THUMBNAIL_SIZE).get();
        } catch (Exception e) {
            return null;
        }
    }

    public static class Executor extends Worker {
        public Executor(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            int appWidgetId = getInputData().getInt(ListWidgetScheduler.APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The step is ignored because refresh resets the position to 0.
            show(getApplicationContext(), appWidgetId, 0, true);
            return Result.success();
        }
    }
}
