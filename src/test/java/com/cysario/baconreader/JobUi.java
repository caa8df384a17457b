package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.CommentsAdapter;
import com.cysario.baconreader.adapters.DetailLinkFragment;
import com.cysario.baconreader.adapters.DetailLinksetAdapter;
import com.cysario.baconreader.adapters.DrawerAdapter;
import com.cysario.baconreader.adapters.LinksAdapter;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.SubmitResponse;
import com.cysario.baconreader.reddit.UserList;
import com.cysario.baconreader.reddit.UserListRecord;
import com.handmark.drawchat.DrawChat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** What a user does on screen in the job tests: sign in, start the app, wait for the screen, tap rows and menus, read the site back. */
public final class JobUi {
	private JobUi() {
	}

	/** Signs out, then (unless user is null) signs in as the seeded user with the password "{user}-pass". */
	public static void signIn(String user) throws Exception {
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(RuntimeEnvironment.getApplication());
		if (user != null) SignIn.as(user, user + "-pass");
	}

	/** The launcher activity, started from the launcher intent as StartApp does. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		return launch(null, null);
	}

	/** The same, with an extra added to the launcher intent. */
	public static ActivityController<? extends Activity> launch(String extraName, String extraValue) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extraName != null) launch.putExtra(extraName, extraValue);
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
	}

	/** The front page as the user starts the app, switched from cards to the list view in its menu. */
	public static Activity listMode() throws Exception {
		Activity main = launch().get();
		shadowOf(main).clickMenuItem(R.id.action_switchto_listview);
		idle();
		return main;
	}

	/** Builds the activity an intent names, as the system would on startActivity. */
	public static Activity start(Intent intent) throws Exception {
		assertNotNull("no activity was started", intent);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** The activity the given one started last, built as Android would build it. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
		return start(intent);
	}

	/** Opens a link as another app does: a VIEW intent to the app's link dispatcher; answers the screen it starts. */
	public static Activity open(String url) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		view.setClass(RuntimeEnvironment.getApplication(), LinkDispatcher.class);
		return next(Robolectric.buildActivity(LinkDispatcher.class, view).setup().get());
	}

	/** Draws a stroke on the drawing screen the activity started and keeps it; answers the drawing the activity received. */
	public static Uri draw(Activity requester) throws Exception {
		idle();
		Intent drawIntent = shadowOf(requester).getNextStartedActivity();
		DrawChat draw = (DrawChat) start(drawIntent);
		View canvas = draw.findViewById(R.id.drawChatView);
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 90, 0));
		shadowOf(draw).clickMenuItem(R.id.action_accept);
		assertTrue("the drawing was not kept", draw.isFinishing());
		shadowOf(requester).receiveResult(drawIntent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
		idle();
		return shadowOf(draw).getResultIntent().getData();
	}

	/** Lets the main looper run 200 ms of its clock. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * A tabbed screen as the user sees it: the shown page's first row right below the tab row; the list's scroll hiding
	 * the toolbar (showActionBar(false)) leaves the tab row at the top of the screen, and showing it brings the toolbar back.
	 */
	public static void checkTabRow(PageActivity screen) {
		View top = screen.findViewById(android.R.id.content), tabs = screen.findViewById(R.id.tabs), toolbar = screen.findViewById(R.id.toolbar);
		ListView list = screen.currentPage.getView().findViewById(R.id.listView);
		idle();
		assertEquals("first row below the tab row", windowY(tabs) + tabs.getHeight(), windowY(list.getChildAt(0)));
		screen.showActionBar(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("tab row at the top with the toolbar hidden", windowY(top), windowY(tabs));
		screen.showActionBar(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("toolbar back at the top", windowY(top), windowY(toolbar));
	}

	private static int windowY(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1];
	}

	/** Runs the main looper (with short real sleeps for network threads) until the condition holds (30 s at most). */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		waitFor(what, 30, done, () -> "");
	}

	public static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
		waitFor(what, seconds, done, () -> "");
	}

	/** The same, telling what there was instead when it times out. */
	public static void waitFor(String what, int seconds, BooleanSupplier done, Supplier<Object> state) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " " + state.get());
			Thread.sleep(100);
		}
	}

	/** Every non-empty text shown under the view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Whether some text on the activity's screen contains the given text (a list row joins title and details). */
	public static boolean shows(Activity activity, String text) {
		for (String t : texts(activity)) if (t.contains(text)) return true;
		return false;
	}

	/** The shown text view (an EditText too) under the root whose text or hint reads this, or null. */
	public static TextView withText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
				|| (((TextView) root).getHint() != null && text.equals(((TextView) root).getHint().toString())))) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The first list view under the view, or null. */
	public static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** Taps the first row of the list whose view shows the text, as a finger would. */
	public static void tapRow(AdapterView<?> list, String text) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row '" + text + "' in " + rows(list));
	}

	/** The list's own adapter, without the wrapper a list view with header or footer rows puts around it. */
	public static ListAdapter adapter(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The comments the post page of a detail screen lists, or null while they are not there. */
	public static CommentsAdapter comments(DetailLinksetAdapter pages) {
		DetailLinkFragment page = pages.getSelectedFragment();
		ListView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.listView);
		return list != null && adapter(list) instanceof CommentsAdapter ? (CommentsAdapter) adapter(list) : null;
	}

	/** The texts of each row of the list, joined by " / ". */
	public static List<String> rows(AdapterView<?> list) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) out.add(String.join(" / ", texts(adapter.getView(i, null, list))));
		return out;
	}

	/** Taps the row with this title in the popup menu shown last (the overflow of a control bar, a sort menu...). */
	public static void pick(String title) {
		idle();
		ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (!(item instanceof MenuItem)) continue;
			if (title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
			rows.add(String.valueOf(((MenuItem) item).getTitle()));
		}
		throw new AssertionError("no menu row " + title + " in " + rows);
	}

	/** The drawer's row showing the text, or -1. */
	private static int drawerRow(Activity activity, String text) {
		ListView drawer = activity.findViewById(R.id.drawerView);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (text.equals(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).text)) return i;
		return -1;
	}

	public static boolean drawerShows(Activity activity, String text) {
		return drawerRow(activity, text) >= 0;
	}

	/** Taps the drawer row showing the text. */
	public static void tapDrawer(Activity activity, String text) {
		int row = drawerRow(activity, text);
		if (row < 0) throw new AssertionError("no drawer row " + text);
		((ListView) activity.findViewById(R.id.drawerView)).performItemClick(null, row, row);
		idle();
	}

	/** Taps the expand arrow of the drawer group showing the text. */
	public static void expandDrawer(Activity activity, String text) {
		int row = drawerRow(activity, text);
		if (row < 0) throw new AssertionError("no drawer group " + text);
		ListView drawer = activity.findViewById(R.id.drawerView);
		drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.expand).performClick();
		idle();
	}

	/** The list of the inbox tab with this title (showing messages of this type); the user swipes to it. */
	public static ListView inboxTab(Activity inbox, String title, String type) {
		ViewPager pager = inbox.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i);
		for (Fragment f : ((FragmentActivity) inbox).getSupportFragmentManager().getFragments())
			if (f instanceof InboxPage && type.equals(f.getArguments().getString("type"))) return f.getView().findViewById(R.id.listView);
		throw new AssertionError("no tab " + title);
	}

	/** The posts the front page's list shows, by title. */
	public static List<String> shownTitles(Activity activity) {
		List<String> titles = new ArrayList<>();
		RecyclerView list = activity.findViewById(R.id.rv_links);
		if (list == null || !(list.getAdapter() instanceof LinksAdapter)) return titles;
		LinksAdapter adapter = (LinksAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (adapter.getItem(i) instanceof Link) titles.add(((Link) adapter.getItem(i)).title);
		return titles;
	}

	/** The shown row of a list whose title view (R.id.title) reads the text, or null. */
	public static View row(Activity activity, int listId, String title) {
		RecyclerView list = activity.findViewById(listId);
		if (list == null) return null;
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 2000));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.title);
			if (t != null && t.getText().toString().contains(title)) return list.getChildAt(i);
		}
		return null;
	}

	/** Opens the control bar of the front-page row with this title (a long press); returns the bar's buttons. */
	public static ViewGroup controls(Activity main, String title) throws Exception {
		waitFor("the row " + title, () -> row(main, R.id.rv_links, title) != null);
		return controls(row(main, R.id.rv_links, title));
	}

	/** Opens the control bar of a post's row (a long press); returns the bar's buttons. */
	public static ViewGroup controls(View row) {
		row.findViewById(R.id.post).performLongClick();
		idle();
		return row.findViewById(R.id.controlbar);
	}

	/** Taps the thumbnail (the picture of a card) of the front-page post titled so. */
	public static void tapThumbnail(Activity front, String title) throws InterruptedException {
		waitFor("the post " + title, 30, () -> row(front, R.id.rv_links, title) != null, () -> texts(front));
		View row = row(front, R.id.rv_links, title);
		View clicker = row.findViewById(R.id.thumbnailClicker); // list rows
		if (clicker == null) clicker = row.findViewById(R.id.preview); // cards, the first start's view
		assertNotNull("no thumbnail in the row of " + title, clicker);
		clicker.performClick();
		idle();
	}

	/** The id of the media page the screen's flipper shows. */
	public static int page(View parent) {
		ViewFlipper flipper = parent.findViewById(R.id.viewFlipper);
		return flipper.getCurrentView().getId();
	}

	/** The things of a listing as the site's API answers it, read as the user whose token is given (or a visitor). */
	private static List<JSONObject> things(String url, String bearer) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (bearer != null) connection.setRequestProperty("Authorization", "bearer " + bearer);
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body;
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			body = s.hasNext() ? s.next() : "";
		}
		JSONArray children = new JSONObject(body).getJSONObject("data").getJSONArray("children");
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < children.length(); i++) out.add(children.getJSONObject(i).getJSONObject("data"));
		return out;
	}

	/** Reads a listing back from the site's API: the titles (bodies, names) of its things the app shows. */
	public static List<String> siteTitles(String url) throws Exception {
		return siteTitles(url, null);
	}

	/** The same, read as the user whose token is given. */
	public static List<String> siteTitles(String url, String bearer) throws Exception {
		List<String> out = new ArrayList<>();
		for (JSONObject data : things(url, bearer)) {
			if (data.optBoolean("over_18")) continue; // hidden by the app while "load_nsfw" is off, as it is by default
			out.add(data.has("title") ? data.getString("title") : data.has("body") ? data.getString("body") : data.optString("display_name"));
		}
		return out;
	}

	/** The user names the site lists for the signed-in user through the app's call (RedditApi::getBlocked, ::getMeFriends). */
	public static List<String> usersOnSite(BiConsumer<Context, TaskResult<UserList>> call) {
		try {
			TaskResult<UserList> result = new TaskResult<>();
			call.accept(RuntimeEnvironment.getApplication(), result);
			result.await();
			assertNull(result.error);
			List<String> names = new ArrayList<>();
			for (UserListRecord r : result.value.getChildren()) names.add(r.name);
			return names;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Titles of a listing as a signed-out visitor reads it from the site, NSFW posts too. */
	public static List<String> publicTitles(String url) throws Exception {
		List<String> out = new ArrayList<>();
		for (JSONObject data : things(url, null)) out.add(data.optString("title"));
		return out;
	}

	/** Makes a post as the signed-in user through the site's API (set-up for a job on someone else's post); answers its id. */
	public static String post(String sr, String title, String text) throws Exception {
		TaskResult<SubmitResponse> made = new TaskResult<>();
		RedditApi.submit(RuntimeEnvironment.getApplication(), null, null, "self", true, sr, text, title, null, null, null, false, made);
		made.await();
		assertNull(made.error);
		return made.value.json.data.id;
	}

	/** A post read back from the site's API as the signed-in user. */
	public static Link siteLink(String linkId) {
		TaskResult<List<Listing>> result = new TaskResult<>();
		RedditApi.getComments(RuntimeEnvironment.getApplication(), linkId, null, 0, "new", 0, result);
		try {
			result.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertNull(result.error);
		return result.value.get(0).getChildren(Link.class).get(0);
	}
}
