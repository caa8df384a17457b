package com.cysario.baconreader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.AdLayerStartupTest;
import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.CustomAdItem;
import com.cysario.baconreader.DetailActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.SignIn;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.adapters.DetailLinksetAdapter;
import com.cysario.baconreader.adapters.DrawerAdapter;
import com.cysario.baconreader.adapters.LinksAdapter;
import com.cysario.baconreader.ads.baconads.ContentMapper;
import com.cysario.baconreader.ads.baconads.NativeAdFragment;
import com.cysario.baconreader.ads.billing.PurchaseHandler;
import com.cysario.baconreader.ads.config.AdConfigManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.utils.KeyValueStore;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;
import com.mibefen.sdk.engine.MibeFen;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AdRoutes;
import stubserver.QualityRoutes;

/**
 * Ads in the running app (unpaid): sticky banners, in-feed ads, the native page between posts, ad config,
 * ad quality, no fill; paid: none.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		AdRoutes.resetAdServer(); // the house campaign on every ad unit
	}

	@After
	public void unpaidAndSignedOut() {
		Context app = RuntimeEnvironment.getApplication();
		PurchaseHandler.getInstance(app).onPurchaseUpdate(app, false);
		SessionManager.logoutAll(app);
	}

	/** Job 2: the links list holds an in-feed native ad at the first position the view cache gives; shown, it reports its impression. */
	@Test
	public void infeedAdInLinksList() throws Exception {
		MainActivity main = subredditWithPosts(12);
		RecyclerView list = main.findViewById(R.id.rv_links);
		LinksAdapter links = (LinksAdapter) list.getAdapter();
		// positionIds [9,19,10] of the ads config: the first ad takes the 9th row
		assertTrue(String.valueOf(links.getItem(8)), links.getItem(8) instanceof CustomAdItem);
		assertFalse(links.getItem(7) instanceof CustomAdItem);
		list.scrollToPosition(8);
		waitFor("the in-feed ad", () -> list.findViewHolderForAdapterPosition(8) != null
				&& texts(list.findViewHolderForAdapterPosition(8).itemView).contains("Placeholder ad"));
		assertNotNull(find(list.findViewHolderForAdapterPosition(8).itemView, NativeAdView.class));
		waitFor("the in-feed ad's impression", () -> ShadowLog.getLogsForTag(BlendAdManager.BLEND_AD_REQUEST).stream()
				.anyMatch(log -> log.msg.startsWith("Native Impression") && log.msg.contains("_view_infeed_")));
	}

	/** Job 3: swiping through the posts of a linkset reaches the native ad page. */
	@Test
	public void nativeAdPageBetweenPosts() throws Exception {
		MainActivity main = subredditWithPosts(22);
		ActivityController<DetailActivity> post = openFirstPost(main);
		ViewPager pager = post.get().findViewById(R.id.pager);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) pager.getAdapter();
		waitFor("the linkset", () -> pages.items.size() > 20);
		// the native page is planned 20 pages on from the first, and placed when the user is two pages before it
		pager.setCurrentItem(18);
		idle();
		assertEquals("Advertisement", pages.items.get(20).name);
		pager.setCurrentItem(20);
		waitFor("the native ad page", () -> texts(post.get().getWindow().getDecorView()).contains("Placeholder ad"));
		assertTrue(pages.instantiateItem(pager, 20) instanceof NativeAdFragment);
	}

	/** Job 4: the remote-config values are applied and switching account fetches the account's ad config. */
	@Test
	public void adConfigAfterAccountSwitch() throws Exception {
		SignIn.as("alice", "alice-pass"); // over 18
		SignIn.as("bob", "bob-pass");
		MainActivity main = launch().get();
		assertFalse("content_url is off in the remote config", ContentMapper.INSTANCE.isEnabled());
		tapDrawer(main, "bob");
		tapDrawer(main, "alice");
		KeyValueStore store = KeyValueStore.getInstance(main);
		waitFor("alice's ad config", () -> "nsfw".equals(store.getString(AdConfigManager.KEY_CONFIG_TYPE, null)));
		assertTrue(store.getString(AdConfigManager.KEY_CONFIG, ""), store.getString(AdConfigManager.KEY_CONFIG, "").contains("\"allowMatureAds\":true"));
	}

	/**
	 * Job 5: a native ad whose click-through domain the ad-quality rules block is not shown; a clean one is. The engine's
	 * load and block reports reach the ad-quality service, which keeps them.
	 */
	@Test
	public void nativeAdMatchingBlockingRuleIsNotShown() throws Exception {
		for (String mode : new String[]{"card", "list"}) {
			for (int i = 1; i <= 3; i++) {
				AdRoutes.book(mode + "_view_infeed_" + i, "Garden tools", "shop.example", "https://shop.example/tools",
						"https://shop.example/tools.png");
			}
		}
		String bad = QualityRoutes.BLOCKED_DOMAIN;
		AdRoutes.book("detail_swipe_fullscreen", "Miracle shoes", bad, "https://" + bad + "/shoes", "https://" + bad + "/shoes.png");
		MainActivity main = subredditWithPosts(22);
		RecyclerView list = main.findViewById(R.id.rv_links);
		list.scrollToPosition(8);
		waitFor("the clean in-feed ad", () -> list.findViewHolderForAdapterPosition(8) != null
				&& texts(list.findViewHolderForAdapterPosition(8).itemView).contains("Garden tools"));
		list.scrollToPosition(0);

		ActivityController<DetailActivity> post = openFirstPost(main);
		ViewPager pager = post.get().findViewById(R.id.pager);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) pager.getAdapter();
		waitFor("the linkset", () -> pages.items.size() > 20);
		pager.setCurrentItem(18);
		idle();
		pager.setCurrentItem(20);
		waitFor("the native page's creative", () -> AdRoutes.SERVED_AD_UNITS.contains("detail_swipe_fullscreen"));
		settle(); // the creative reaches the app and its check
		View page = ((Fragment) pages.instantiateItem(pager, 20)).getView();
		assertNotNull(find(page, BlendNativeBannerAdView.class));
		assertNull(find(page, NativeAdView.class));
		assertFalse(texts(post.get().getWindow().getDecorView()).contains("Miracle shoes"));
		waitFor("the block report", () -> QualityRoutes.POSTS.getOrDefault("report", List.of()).stream()
				.anyMatch(report -> bad.equals(report.get("bdmn")) && QualityRoutes.API_KEY.equals(report.get("key"))));
		assertFalse(QualityRoutes.POSTS.get("init").isEmpty());
	}

	/** Job 7: an ad unit the ad server has no fill for leaves the front page without the ad and without an error. */
	@Test
	public void noFillLeavesFrontPageWithoutAd() throws Exception {
		AdRoutes.unbook("home_sticky_banner");
		ActivityController<MainActivity> front = launch();
		ViewGroup homeContainer = front.get().findViewById(R.id.ad_container);
		Dialog announcement = ShadowDialog.getLatestDialog(); // the front page's own start-up dialog
		waitFor("the ad server's no fill", () -> AdRoutes.UNFILLED_AD_UNITS.contains("home_sticky_banner"));
		settle(); // the answer reaches the app, which retries after the retry interval
		assertNotNull(find(homeContainer, BlendNativeBannerAdView.class));
		assertNull(find(homeContainer, AdManagerAdView.class));
		assertNull(find(homeContainer, NativeAdView.class));
		assertFalse(front.get().isFinishing());
		assertNull(ShadowToast.getLatestToast());
		assertSame(announcement, ShadowDialog.getLatestDialog());
		front.pause().stop().destroy();
	}

	/** Job 6: a paid user gets no banner, no in-feed ad, no native page and no ad SDK. */
	@Test
	@Config(application = AdLayerStartupTest.PaidBaconReader.class)
	public void paidUserSeesNoAds() throws Exception {
		assertNull(((BaconReader) RuntimeEnvironment.getApplication()).blendAdsSdk);
		MainActivity main = subredditWithPosts(12, false);
		RecyclerView list = main.findViewById(R.id.rv_links);
		LinksAdapter links = (LinksAdapter) list.getAdapter();
		for (int i = 0; i < links.getItemCount(); i++) assertFalse(links.getItem(i) instanceof CustomAdItem);
		assertNull(find(main.findViewById(R.id.ad_container), BlendNativeBannerAdView.class));
		ActivityController<DetailActivity> post = openFirstPost(main);
		assertNull(find(post.get().findViewById(R.id.ad_container), BlendNativeBannerAdView.class));
		ViewPager pager = post.get().findViewById(R.id.pager);
		DetailLinksetAdapter pages = (DetailLinksetAdapter) pager.getAdapter();
		waitFor("the linkset", () -> pages.items.size() > 2);
		for (int i = 0; i < pages.items.size(); i++) assertFalse(pages.getItem(i) instanceof NativeAdFragment);
	}

	/** r/programming after alice has posted n notes there, opened as the user opens a subreddit. */
	private static MainActivity subredditWithPosts(int n) throws Exception {
		return subredditWithPosts(n, true);
	}

	private static MainActivity subredditWithPosts(int n, boolean ads) throws Exception {
		SignIn.as("alice", "alice-pass");
		String token = SessionManager.getToken().accessToken;
		for (int i = 1; i <= n; i++) submit(token, "programming", "Build note " + i);
		if (ads) waitFor("the ad-quality service", MibeFen::isInitialized); // its answer decides whether a native ad may show
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		open.putExtra(MainActivity.EXTRA_REDDITID, "programming");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		RecyclerView list = main.findViewById(R.id.rv_links);
		waitFor("the links", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > n);
		return main;
	}

	static ActivityController<MainActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Taps the first post of the list (list view) and starts the post screen it asks for. */
	static ActivityController<DetailActivity> openFirstPost(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_switchto_listview);
		RecyclerView list = main.findViewById(R.id.rv_links);
		waitFor("the first post's row", () -> list.findViewHolderForAdapterPosition(0) != null
				&& list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post) != null);
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull("no post screen started", intent);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup();
	}

	private static void tapDrawer(Activity activity, String text) throws Exception {
		ListView drawer = activity.findViewById(R.id.drawerView);
		waitFor("drawer row " + text, () -> {
			for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
				if (text.equals(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).text)) {
					drawer.performItemClick(null, i, i);
					return true;
				}
			}
			return false;
		});
	}

	/** Submits a self post as the signed-in user through the site's API. */
	private static void submit(String token, String sr, String title) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.reddit.com/api/submit").openConnection();
		connection.setRequestProperty("Authorization", "bearer " + token);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("api_type=json&kind=self&sr=" + sr + "&title=" + URLEncoder.encode(title, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			idle();
			Thread.sleep(100);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
}
