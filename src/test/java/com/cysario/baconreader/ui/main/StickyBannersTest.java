package com.cysario.baconreader.ui.main;

import static com.cysario.baconreader.ui.main.AdsTest.find;
import static com.cysario.baconreader.ui.main.AdsTest.idle;
import static com.cysario.baconreader.ui.main.AdsTest.launch;
import static com.cysario.baconreader.ui.main.AdsTest.openFirstPost;
import static com.cysario.baconreader.ui.main.AdsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.DetailActivity;
import com.cysario.baconreader.JobUi;
import com.cysario.baconreader.R;
import com.cysario.baconreader.TaskResult;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;
import com.mibefen.sdk.engine.MibeFen;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.AdRoutes;
import stubserver.QualityRoutes;

/**
 * Sticky banners (unpaid), in a class of its own so that it is the only app of its JVM: each app's bid cache keeps a
 * refresh thread of its own, which in AdsTest's later tests would bid (and log its bid) for an earlier test's app.
 */
@RunWith(RobolectricTestRunner.class)
public class StickyBannersTest {

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	/**
	 * Job 1: the front page and the post screen show their sticky banner, won by the header bid; it follows the activity.
	 * A banner whose creative the ad-quality rules block is reported to the app's listener, a clean one is not; a shown
	 * banner reports its impression and is loaded again after its refresh interval.
	 */
	@Test
	public void stickyBannersOnFrontPageAndPost() throws Exception {
		String bad = QualityRoutes.BLOCKED_DOMAIN;
		AdRoutes.book("home_sticky_banner", "Miracle shoes", bad, "https://" + bad + "/shoes", "https://" + bad + "/shoes.png");
		// the app asked the bidder for the home banner's bid at start-up (bellalin, from the remote-config defaults)
		waitFor("the bid in the app's bid cache and the ad-quality service", () -> MibeFen.isInitialized() && homeBid());
		ActivityController<MainActivity> front = launch();
		ViewGroup homeContainer = front.get().findViewById(R.id.ad_container);
		waitFor("the home banner", () -> find(homeContainer, AdManagerAdView.class) != null);
		assertEquals("home_sticky_banner", find(homeContainer, AdManagerAdView.class).getAdUnitId());
		JobUi.waitFor("the block told to the app's listener", 20, () -> blocked("home_sticky_banner"),
				() -> "; the listener heard: " + ShadowLog.getLogsForTag("GEOEDGE_LOG").stream().map(log -> log.msg).toList());
		waitFor("the home banner's impression", () -> logged(BlendAdManager.BLEND_AD_REQUEST, "Native Impression", "home_sticky_banner"));

		// the advertiser's creative is replaced by a clean one: the banner loaded at the next refresh, won by the bid the
		// app's bid cache fetches next, is shown and not blocked
		AdManagerAdView blockedBanner = find(homeContainer, AdManagerAdView.class);
		AdRoutes.resetAdServer();
		ShadowLog.clear();
		JobUi.waitFor("the bid cache's next bid", 30, StickyBannersTest::homeBid);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the placement's refresh interval
		waitFor("the home banner loaded again", () -> logged(BlendAdManager.BLEND_AD_REQUEST, "Native Success", "home_sticky_banner"));
		waitFor("the reloaded banner's impression", () -> logged(BlendAdManager.BLEND_AD_REQUEST, "Native Impression", "home_sticky_banner"));
		assertNotSame(blockedBanner, find(homeContainer, AdManagerAdView.class));
		for (int i = 0; i < 20; i++) {
			idle(); // the engine's check of the reloaded banner has its time
			Thread.sleep(100);
		}
		assertFalse(blocked("home_sticky_banner"));

		// open the first post: its banner is won by the A9 bid
		ActivityController<DetailActivity> post = openFirstPost(front.get());
		ViewGroup detailContainer = post.get().findViewById(R.id.ad_container);
		waitFor("the post banner", () -> find(detailContainer, AdManagerAdView.class) != null);
		AdManagerAdView detailBanner = find(detailContainer, AdManagerAdView.class);
		assertEquals("detail_sticky_banner", detailBanner.getAdUnitId());
		assertTrue(detailBanner.getChildCount() > 0);
		waitFor("the post banner's impression", () -> logged(BlendAdManager.BLEND_AD_REQUEST, "Native Impression", "detail_sticky_banner"));

		post.pause();
		idle();
		assertEquals(View.GONE, detailContainer.getVisibility());
		post.resume();
		idle();
		assertEquals(View.VISIBLE, detailContainer.getVisibility());
		post.pause().stop().destroy();
		assertEquals(View.GONE, detailContainer.getVisibility());
		assertNull(find(detailContainer, BlendNativeBannerAdView.class));
	}

	/** Whether the app's bid cache logged a bid for the home banner. */
	private static boolean homeBid() {
		return ShadowLog.getLogsForTag("BlendBellalin").stream().anyMatch(log -> log.msg.startsWith("fetchBid.success") && log.msg.endsWith("slotId=bl-home-sticky"));
	}

	/** Whether the app's ad-quality listener logged a block of the ad unit's banner. */
	private static boolean blocked(String adUnit) {
		return ShadowLog.getLogsForTag("GEOEDGE_LOG").stream().anyMatch(log -> log.msg.endsWith("AdUnitId : " + adUnit));
	}

	/** Whether the app logged a message starting so, for the ad unit. */
	private static boolean logged(String tag, String message, String adUnit) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message) && log.msg.contains(", pid = " + adUnit + ","));
	}
}
