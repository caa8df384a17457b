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

import com.cysario.baconreader.adapters.LinksAdapter;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditOAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** What the reading-job tests share: start the launcher screen, let the network answer, read the screen and the site. */
public final class ReadUi {
	private ReadUi() {}

	/** The launcher activity, as the launcher starts it, with an extra added to its intent. */
	public static Activity launch(String extraName, String extraValue) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extraName != null) launch.putExtra(extraName, extraValue);
		return start(launch);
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

	/** Runs the main looper until the condition holds (30 s at most). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		until(what, condition, () -> "");
	}

	/** The same, telling what there was instead when it fails. */
	public static void until(String what, BooleanSupplier condition, java.util.function.Supplier<Object> state) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what + ": " + state.get());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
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

	/** Every non-empty text shown under the view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Taps the row with this title in the popup menu shown last. */
	public static void pick(String title) {
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu row " + title + " in " + list.getAdapter() + " " + texts(popup.getContentView()));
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

	/** Reads a listing back from the site's API: the titles (bodies, names) of its things. */
	public static List<String> siteTitles(String url) throws Exception {
		return siteTitles(url, null);
	}

	/** The same, read as the user whose token is given. */
	public static List<String> siteTitles(String url, String bearer) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (bearer != null) connection.setRequestProperty("Authorization", "bearer " + bearer);
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body;
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			body = s.hasNext() ? s.next() : "";
		}
		JSONArray children = new JSONObject(body).getJSONObject("data").getJSONArray("children");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < children.length(); i++) {
			JSONObject data = children.getJSONObject(i).getJSONObject("data");
			if (data.optBoolean("over_18")) continue; // hidden by the app while "load_nsfw" is off, as it is by default
			out.add(data.has("title") ? data.getString("title") : data.has("body") ? data.getString("body") : data.optString("display_name"));
		}
		return out;
	}

	/** Signs in as the sign-in web view does (the authorize page's form), then lets the app make the session. */
	public static void signIn(String user, String password) throws Exception {
		Uri authorize = Uri.parse(RedditOAuth.getAuthorizeUrl());
		StringBuilder form = new StringBuilder("user=" + user + "&passwd=" + password + "&authorize=Allow");
		for (String name : authorize.getQueryParameterNames())
			form.append('&').append(name).append('=').append(URLEncoder.encode(authorize.getQueryParameter(name), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL("https://" + authorize.getHost() + authorize.getPath()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		TaskResult<Void> login = new TaskResult<>();
		RedditOAuth.createToken(RuntimeEnvironment.getApplication(), connection.getHeaderField("Location"), login);
		login.await();
		assertNull(login.error);
	}
}
