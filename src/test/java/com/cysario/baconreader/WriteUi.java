package com.cysario.baconreader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysario.baconreader.adapters.DrawerAdapter;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.RedditOAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the writing-job tests share: sign in, start screens, let the network answer, tap rows, read the site back. */
public final class WriteUi {
	private WriteUi() {}

	/** Signs in as the sign-in web view does (the authorize page's form), then lets the app make the session. */
	public static void signIn(String user) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(app);
		if (user == null) return;
		Uri authorize = Uri.parse(RedditOAuth.getAuthorizeUrl());
		StringBuilder form = new StringBuilder("user=" + user + "&passwd=" + user + "-pass&authorize=Allow");
		for (String name : authorize.getQueryParameterNames())
			form.append('&').append(name).append('=').append(URLEncoder.encode(authorize.getQueryParameter(name), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL("https://" + authorize.getHost() + authorize.getPath()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		TaskResult<Void> login = new TaskResult<>();
		RedditOAuth.createToken(app, connection.getHeaderField("Location"), login);
		login.await();
		assertNull(login.error);
	}

	/** The launcher activity, as the launcher starts it. */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** The activity the given one started last, built as Android would build it. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
		return start(intent);
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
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

	/** The front page as the user starts the app, switched from cards to the list view in its menu. */
	public static Activity listMode() throws Exception {
		Activity main = launch();
		shadowOf(main).clickMenuItem(R.id.action_switchto_listview);
		idle();
		return main;
	}

	/** Opens the control bar of the front-page row with this title (a long press); returns the bar's buttons. */
	public static ViewGroup controls(Activity main, String title) throws Exception {
		until("the row " + title, () -> row(main, R.id.rv_links, title) != null);
		View row = row(main, R.id.rv_links, title);
		row.findViewById(R.id.post).performLongClick();
		idle();
		return row.findViewById(R.id.controlbar);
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

	/** Every non-empty text shown under the view (for failure messages). */
	public static List<String> texts(View v) {
		List<String> out = new java.util.ArrayList<>();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Taps the drawer row showing the text. */
	public static void tapDrawer(Activity activity, String text) {
		ListView drawer = activity.findViewById(R.id.drawerView);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (text.equals(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).text)) {
				drawer.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + text);
	}

	/** Taps the expand arrow of the drawer group showing the text. */
	public static void expandDrawer(Activity activity, String text) {
		ListView drawer = activity.findViewById(R.id.drawerView);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (text.equals(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).text)) {
				drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.expand).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer group " + text);
	}

	/** Taps the row with this title in the popup menu shown last (the overflow of a control bar, a sort menu...). */
	public static void pick(String title) {
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		List<String> rows = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()));
		throw new AssertionError("no menu row " + title + " in " + rows);
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** A thread read back from the site's API as the signed-in user: the post, then its comments. */
	public static List<Listing> thread(String linkId) throws Exception {
		TaskResult<List<Listing>> result = new TaskResult<>();
		RedditApi.getComments(RuntimeEnvironment.getApplication(), linkId, null, 0, "new", 0, result);
		result.await();
		assertNull(result.error);
		return result.value;
	}

	/** Titles of a listing as a signed-out visitor reads it from the site. */
	public static List<String> publicTitles(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String body;
		try (java.util.Scanner s = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			body = s.hasNext() ? s.next() : "";
		}
		org.json.JSONArray children = new org.json.JSONObject(body).getJSONObject("data").getJSONArray("children");
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < children.length(); i++) out.add(children.getJSONObject(i).getJSONObject("data").optString("title"));
		return out;
	}

	/** Makes a post as the signed-in user through the site's API (set-up for a job on someone else's post); answers its id. */
	public static String post(String sr, String title, String text) throws Exception {
		TaskResult<com.cysario.baconreader.reddit.SubmitResponse> made = new TaskResult<>();
		RedditApi.submit(RuntimeEnvironment.getApplication(), null, null, "self", true, sr, text, title, null, null, null, false, made);
		made.await();
		assertNull(made.error);
		return made.value.json.data.id;
	}

	public static Link siteLink(String linkId) throws Exception {
		return thread(linkId).get(0).getChildren(Link.class).get(0);
	}
}
