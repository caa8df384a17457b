package com.mibefen.sdk.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.mibefen.sdk.configuration.AHSdkConfiguration;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import p.haeg.ads.ActivityFinder;
import p.haeg.ads.AdapterManager;
import p.haeg.ads.BannerConfigParser;
import p.haeg.ads.SdkStorage;
import stubserver.QualityRoutes;
import stubserver.StubServer;

/** The ad-quality SDK as blend uses it: initialise, watch banners, check native ads, adapters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MibeFenTest {

    /** A banner whose creative links to the given URL. */
    static final class CreativeView extends FrameLayout {
        /**
         * Set once at construction. The banners in c_ point it at QualityRoutes.BLOCKED_DOMAIN and
         * expect a BLOCKED_DOMAIN report, while f_ uses a link on another host.
         */
        final String clickUrl;

        CreativeView(Context context, String clickUrl) {
            super(context);
            this.clickUrl = clickUrl;
        }
    }

    @Before
    public void setUp() {
        StubServer.start();
        // Error answers are switched off first, so a switch left on by b_ or by an aborted test
        // cannot make the next initialise fail.
        QualityRoutes.answerErrors(false);
        // each test starts from the fresh app's empty storage, as on a first launch
        SdkStorage.instance = null;
    }

    @After
    public void tearDown() {
        // Reset again after each test, so the error mode never outlives the test that set it.
        QualityRoutes.answerErrors(false);
    }

    @Test
    public void a_initialiseFetchesConfigAndReportsSuccess() throws Exception {
        assertEquals("success", initialise());
        assertTrue(MibeFen.isInitialized());
    }

    @Test
    public void b_initialiseReportsFailureWhenServiceAnswersErrors() throws Exception {
        // With error answers on, the listener reports CONFIGURATION_SYNC_FAILED and isInitialized
        // is false, even though a_ initialised successfully just before under the name order.
        QualityRoutes.answerErrors(true);
        assertEquals(InitializationFailureReason.CONFIGURATION_SYNC_FAILED.name(), initialise());
        assertFalse(MibeFen.isInitialized());
    }

    @Test
    public void c_bannerIsWatchedUntilRemoved() throws Exception {
        assertEquals("success", initialise());
        List<Object> blocked = new CopyOnWriteArrayList<>();
        Context context = RuntimeEnvironment.getApplication();

        CreativeView banner = new CreativeView(context, "https://" + QualityRoutes.BLOCKED_DOMAIN + "/creative?id=1");
        // The listener asserts the format and that BLOCKED_DOMAIN is the only reason, then records
        // the ad object it was given.
        MibeFen.addBannerViewFromAdLoader(AdSdk.GAM, banner, (ad, adUnitId, adFormat, reasons) -> {
            assertEquals(AdFormat.BANNER, adFormat);
            assertArrayEquals(new AdBlockReason[]{AdBlockReason.BLOCKED_DOMAIN}, reasons);
            blocked.add(ad);
        });
        waitFor(() -> !blocked.isEmpty());
        // The ad handed to the listener is the very view that was registered.
        assertSame(banner, blocked.get(0));

        CreativeView replaced = new CreativeView(context, "https://" + QualityRoutes.BLOCKED_DOMAIN + "/creative?id=2");
        MibeFen.addBannerViewFromAdLoader(AdSdk.GAM, replaced, (ad, adUnitId, adFormat, reasons) -> blocked.add(ad));
        // The banner is removed right after it is added. The one-second sleep and looper idle give
        // any pending check time to report. A count still at 1 shows that removal stopped the
        // watch before this banner was blocked.
        MibeFen.removeBannerView(replaced);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, blocked.size());
    }

    @Test
    public void d_nativeAdMatchingBlockingRuleIsBlocked() throws Exception {
        assertEquals("success", initialise());
        NativeAd bad = new NativeAd("Shoes", "Order at https://" + QualityRoutes.BLOCKED_DOMAIN + "/shoes today", "Buy", null);
        NativeAd good = new NativeAd("Shoes", "Order at https://shop.example/shoes today", "Buy", null);

        // shouldBlockNativeAd answers synchronously. A body linking to the blocked domain yields
        // BLOCKED with reason BLOCKED_DOMAIN, while the same ad linking to shop.example is
        // VERIFIED.
        AdResult badResult = MibeFen.shouldBlockNativeAd(AdSdk.GAM, bad);
        assertEquals(AdStateResult.BLOCKED, badResult.getAdStateResult());
        assertArrayEquals(new AdBlockReason[]{AdBlockReason.BLOCKED_DOMAIN}, badResult.getBlockReasons());
        assertEquals(AdStateResult.VERIFIED, MibeFen.shouldBlockNativeAd(AdSdk.GAM, good).getAdStateResult());
    }

    @Test
    public void e_adapterIsRegisteredAndFoundForNetworkAndFormat() throws Exception {
        assertEquals("success", initialise());
        AdapterManager adapters = AdapterManager.getInstance();
        // The version registered for a network is returned exactly as given.
        adapters.registerAdapter(AdSdk.GAM, "23.1.0");
        assertEquals("23.1.0", adapters.getAdapterVersion(AdSdk.GAM));
        Object bannerConfig = adapters.getAdapter(AdSdk.GAM, AdFormat.BANNER);
        assertTrue(bannerConfig instanceof BannerConfigParser);
        // A second lookup for the same network and format returns the same parser instance.
        assertSame(bannerConfig, adapters.getAdapter(AdSdk.GAM, AdFormat.BANNER));
    }

    /** A network object that keeps its banners by placement name. */
    static final class Placements {
        /**
         * Banners are kept as map values to check that the search looks inside collections held in
         * fields.
         */
        final Map<String, CreativeView> byName = new HashMap<>();
    }

    @Test
    public void f_bannerKeptUnderAPlacementNameIsFound() {
        Placements placements = new Placements();
        CreativeView banner = new CreativeView(RuntimeEnvironment.getApplication(), "https://shop.example/");
        placements.byName.put("top", banner);
        // This test needs no initialise, because findInstance reaches the CreativeView through the
        // map field and returns that same object.
        assertSame(banner, ActivityFinder.findInstance(CreativeView.class, placements));
    }

    /** Initialises as blend's GeoEdgeManagerImpl does and returns "success" or the failure reason. */
    private static String initialise() throws Exception {
        // An AtomicReference carries the outcome from the listener to the polling thread,
        // whichever thread the listener is called on.
        AtomicReference<String> outcome = new AtomicReference<>();
        MibeFen.initialize(RuntimeEnvironment.getApplication(),
                new AHSdkConfiguration.Builder(QualityRoutes.API_KEY).build(),
                new OnMibeFenInitializationCompleteListener() {
                    @Override
                    public void onSuccess() {
                        outcome.set("success");
                    }

                    @Override
                    public void onFailure(InitializationFailureReason reason) {
                        outcome.set(reason.name());
                    }
                });
        // Blocks until either listener method has stored an outcome, or fails once waitFor's 30
        // seconds pass.
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    /**
     * Checks the condition, runs the due main-looper tasks and sleeps 20 ms until it holds. It
     * throws AssertionError after 30 seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
