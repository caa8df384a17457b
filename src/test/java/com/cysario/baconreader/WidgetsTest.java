package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.services.NewsExtWidgetListService;
import com.cysario.baconreader.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/** Job 20: the home-screen widgets, driven by the framework's calls (update broadcast, clicks, the list service). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Context context;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager widgets;

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		context = RuntimeEnvironment.getApplication();
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(context);
		manager = AppWidgetManager.getInstance(context);
		widgets = shadowOf(manager);
	}

	/** The host asks the widget's provider to update it: the update broadcast, delivered to that provider alone. */
	private void update(Class<?> provider, int id) {
		widgets.getAppWidgetProviderFor(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(context, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title(int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetArticleTitle)).getText().toString();
	}

	private void waitForWork(String tag) throws Exception {
		JobUi.waitFor(tag + " to run", 20, () -> {
			try {
				List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
				return !infos.isEmpty() && infos.get(infos.size() - 1).getState() == WorkInfo.State.SUCCEEDED;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void newsWidgetShowsStoriesAndStepsWithTheArrows() throws Exception {
		int id = widgets.createWidget(NewsWidget.class, R.layout.widget_light);
		Preferences.WidgetPref.setLinkset(id, new LinksetKey(new RedditId("pics", false), "new", null, null, ":widget").toString());
		update(NewsWidget.class, id);
		assertEquals("Loading...", title(id));

		waitForWork("NewsWidget" + id); // NewsWidgetScheduler's worker loads the stories
		JobUi.waitFor("the first story", 10, () -> !"Loading...".equals(title(id)));
		String first = title(id);

		widgets.getViewFor(id).findViewById(R.id.nextArrow).performClick(); // → WidgetActionReceiver "NEXT"
		JobUi.waitFor("the next story", 10, () -> !first.equals(title(id)));
		String second = title(id);
		assertNotEquals(first, second);
		widgets.getViewFor(id).findViewById(R.id.prevArrow).performClick(); // "PREV"
		JobUi.waitFor("the first story again", 10, () -> first.equals(title(id)));
		assertTrue(first + " / " + second, first.contains("Surgery photo") || first.contains("Sunset over the bay"));
	}

	@Test
	public void listWidgetFillsItsListAndRefreshes() throws Exception {
		int id = widgets.createWidget(NewsExtWidget.class, R.layout.ext_widget_light);
		Preferences.WidgetPref.setLinkset(id, new LinksetKey(new RedditId("news", false), "hot", null, null, ":widget").toString());
		update(NewsExtWidget.class, id);
		View view = widgets.getViewFor(id);
		assertEquals("news", ((TextView) view.findViewById(R.id.subreddit)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.compose).getVisibility()); // compose only for a signed-in user
		// ListWidgetScheduler's worker reloads the list (Robolectric's AppWidgetManager then draws the widget on the
		// worker's thread, which has no Looper for the list adapter, so its end state is not checked here)
		JobUi.waitFor("the worker's reload", 20, () -> Preferences.WidgetPref.getLastUpdate(id) > 0);

		// the list, as the host gets it from the widget's RemoteViewsService
		Intent serviceIntent = new Intent(context, NewsExtWidgetListService.class).putExtra("appWidgetId", id);
		RemoteViewsService service = Robolectric.buildService(NewsExtWidgetListService.class, serviceIntent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(serviceIntent);
		factory.onCreate();
		factory.onDataSetChanged();
		assertTrue(factory.getCount() >= 2);
		View row = factory.getViewAt(0).apply(context, new FrameLayout(context));
		String text = JobUi.texts(row).toString();
		assertTrue(text, text.contains("pts in r/news"));

		// the refresh button reschedules the reload
		long before = Preferences.WidgetPref.getLastUpdate(id);
		Thread.sleep(5);
		widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JobUi.waitFor("the refresh", 20, () -> Preferences.WidgetPref.getLastUpdate(id) > before);
	}

	@Test
	public void subredditWidgetOpensItsSubreddit() throws Exception {
		int id = widgets.createWidget(SubredditWidget.class, R.layout.subreddit_widget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, SubredditWidgetConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity configureActivity = Robolectric.buildActivity(SubredditWidgetConfigure.class, configure).setup().get();
		((EditText) configureActivity.findViewById(R.id.subreddit_edittext)).setText("androiddev");
		configureActivity.findViewById(R.id.ok).performClick();
		assertTrue(configureActivity.isFinishing());
		assertEquals(id, shadowOf(configureActivity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("androiddev", title(id));

		widgets.getViewFor(id).findViewById(R.id.appWidgetContainer).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity front = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		JobUi.waitFor("r/androiddev", 20, () -> JobUi.shownTitles(front).contains("How do I test a WorkManager job?"));
	}
}
