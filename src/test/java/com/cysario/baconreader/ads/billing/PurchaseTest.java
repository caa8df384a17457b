package com.cysario.baconreader.ads.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cysario.baconreader.ActivityStackSession;
import com.cysario.baconreader.JobUi;
import com.cysario.baconreader.R;
import com.cysario.baconreader.SettingsActivity;
import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.ads.baconads.AdHelper;
import com.cysario.baconreader.utils.KeyValueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Job 23: Settings "Remove ads" → PurchaseActivity; unpaid keeps the ads, a completed purchase removes them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private Context context;

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		ActivityStackSession.getStack().clear(); // activities of earlier tests in this JVM are never destroyed
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void unpaid() {
		// the purchase flag is kept in a static and in KeyValueStore, which outlive the test
		PurchaseHandler.getInstance(context).onPurchaseUpdate(context, false);
	}

	private static ListView otherSection(SettingsActivity settings) {
		JobUi.tapRow((ListView) settings.findViewById(R.id.listView), "Other");
		shadowOf(Looper.getMainLooper()).idle();
		return settings.findViewById(R.id.listview);
	}

	@Test
	public void unpaidKeepsAdsCompletedPurchaseRemovesThem() throws Exception {
		Activity front = JobUi.launch().get();
		assertTrue(AdHelper.showAds(front));
		View banner = front.findViewById(R.id.ad_container);
		assertEquals(View.VISIBLE, banner.getVisibility());

		JobUi.tapRow((ListView) front.findViewById(R.id.drawerView), "Settings");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(front).getNextStartedActivityForResult().intent).setup().get();
		JobUi.tapRow(otherSection(settings), "Remove ads");
		Intent buyIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), buyIntent.getComponent().getClassName());
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, buyIntent).setup().get();
		// the billing client the app started has its product from the store
		JobUi.waitFor("the product details", () -> KeyValueStore.getInstance(context).getString(PurchaseHandler.BR_SKU, null) != null);
		View buy = purchase.findViewById(R.id.buy);
		assertTrue(buy.isEnabled());
		buy.performClick();
		assertFalse(buy.isEnabled());
		assertEquals(View.VISIBLE, purchase.findViewById(R.id.progressbar).getVisibility());

		// the stand-in store ends the buy unpaid: the button is back and the app stays on ads
		JobUi.waitFor("the buy button", buy::isEnabled);
		assertEquals(View.GONE, purchase.findViewById(R.id.progressbar).getVisibility());
		assertFalse(purchase.isFinishing());
		assertTrue(AdHelper.showAds(front));
		assertFalse(KeyValueStore.getInstance(context).getBoolean("isIAP", false));

		// a second try, and what the billing library reports for a completed purchase (test code only)
		buy.performClick();
		PurchaseHandler.getInstance(context).onPurchaseUpdate(context, true);
		assertTrue(purchase.isFinishing());
		assertFalse(AdHelper.showAds(front));
		assertTrue(KeyValueStore.getInstance(context).getBoolean("isIAP", false));
		assertEquals(View.GONE, banner.getVisibility());
		// elririo is told: its refresh chain stops at the next turn
		ShadowLog.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertTrue(ShadowLog.getLogsForTag("elririo").stream().anyMatch(l -> l.msg.contains("NO refresh as user isInAppPurchase")));

		// the upgrade is no longer offered
		settings.onBackPressed();
		assertFalse(JobUi.rows(otherSection(settings)).contains("Remove ads"));
	}
}
