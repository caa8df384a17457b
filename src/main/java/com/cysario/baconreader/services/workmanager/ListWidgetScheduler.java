/*
 * Schedules and cancels background refreshes for one NewsExtWidget and provides two helpers that
 * NewsWidgetScheduler also uses. widgetScheduler builds a WorkScheduler keyed by a name plus the
 * widget id. loadLinks turns the asynchronous LinksetManager load into a blocking call that
 * returns only the Link items. The Executor reads the widget id from its input data, reloads the
 * links and calls NewsExtWidget.update, passing null on success or the load error's message.
 */
package com.cysario.baconreader.services.workmanager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cysario.baconreader.NewsExtWidget;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.reddit.Link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one NewsExtWidget fresh: its Executor reloads the widget's linkset and redraws the
 * widget, once now and then every stored widget interval.
 */
public class ListWidgetScheduler {
    /**
     * Input-data key for the widget id; NewsWidgetScheduler.Executor reads it too.
     */
    static final String APP_WIDGET_ID = "appWidgetId";

    private final int appWidgetId;

    public ListWidgetScheduler(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void schedule() {
        // schedule and cancel build the same unique name, so cancel reaches the work that schedule
        // created.
        widgetScheduler(Executor.class, "ListWidget", appWidgetId).schedule();
    }

    public void cancel() {
        widgetScheduler(Executor.class, "ListWidget", appWidgetId).cancel();
    }

    /**
     * Periodic with the widget's update interval when one is stored, else a single run now.
     */
    static WorkScheduler widgetScheduler(Class<?> executor, String name, final int appWidgetId) {
        // Example: "ListWidget" with id 42 gives "ListWidget42", used as both the unique work name
        // and the tag. Each widget gets its own job, and a list widget and a news widget with the
        // same id stay apart.
        String unique = name + appWidgetId;
        WorkScheduler scheduler = new WorkScheduler(executor)
                .withUniqueWorkName(unique)
                .withTag(unique)
                .withInputDataBuilder(dataBuilder -> dataBuilder.putInt(APP_WIDGET_ID, appWidgetId));
        long interval = Preferences.WidgetPref.getUpdateInterval(appWidgetId);
        if (interval > 0) {
            return scheduler.withRecurringInterval(interval, TimeUnit.MILLISECONDS);
        }
        // With no stored interval, or one of zero or less, the work runs once right away instead
        // of repeating.
        return scheduler.withDelay(0, TimeUnit.SECONDS).withReplaceCurrent(true);
    }

    /**
     * Blocking: the filtered links of the widget's linkset (the widget id is the linkset's
     * caller). refresh reloads from reddit; otherwise links already held are used.
     */
    public static List<Link> loadLinks(Context context, int appWidgetId, boolean refresh) throws IOException {
        String linkset = Preferences.WidgetPref.getLinkset(appWidgetId);
        // An unconfigured widget is reported as an IOException, so callers show it like any other
        // load error.
        if (linkset == null) throw new IOException("Widget is not configured");
        final List<Object> items = new ArrayList<>();
        final String[] error = { null };
        final CountDownLatch done = new CountDownLatch(1);
        // The widget id is passed as the linkset's caller; refresh chooses LOAD_REPLACE, otherwise
        // LOAD_INIT.
        LinksetManager.loadLinkset(context.getApplicationContext(), appWidgetId, LinksetKey.valueOf(linkset),
                refresh ? LinksetManager.LOAD_REPLACE : LinksetManager.LOAD_INIT, DateUtils.DAY_IN_MILLIS,
                new Tasks.OnCompleteListener<LinksetManager.LinksetResult>() {
                    @Override
                    public void onComplete(LinksetManager.LinksetResult result) {
                        // The result can hold items that are not links; they are filtered out
                        // below.
                        items.addAll(result.items);
                        done.countDown();
                    }

                    @Override
                    public void onCancel(String errorOrNull) {
                        // A null reason is replaced, so every cancellation ends in an exception
                        // after the wait.
                        error[0] = errorOrNull != null ? errorOrNull : "Loading failed";
                        done.countDown();
                    }
                });
        try {
            // Callers block for at most one minute before the load counts as failed.
            if (!done.await(1, TimeUnit.MINUTES)) throw new IOException("Loading timed out");
        } catch (InterruptedException e) {
            throw new IOException("Loading interrupted");
        }
        if (error[0] != null) throw new IOException(error[0]);
        // The last-update time is recorded only after a successful refresh.
        if (refresh) Preferences.WidgetPref.setLastUpdate(appWidgetId, System.currentTimeMillis());

        List<Link> links = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Link) links.add((Link) item);
        }
        return links;
    }

    public static class Executor extends Worker {
        public Executor(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            int appWidgetId = getInputData().getInt(APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Context context = getApplicationContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // A widget without a linkset, including one whose id is missing from the input, is
            // skipped; success avoids retries.
            if (Preferences.WidgetPref.getLinkset(appWidgetId) == null) return Result.success();
            try {
                loadLinks(context, appWidgetId, true);
                NewsExtWidget.update(context, manager, appWidgetId, null);
            } catch (IOException e) {
                NewsExtWidget.update(context, manager, appWidgetId, e.getMessage());
            }
            // Success is returned even after an error, so WorkManager does not retry; the next
            // scheduled run tries again.
            return Result.success();
        }
    }
}
