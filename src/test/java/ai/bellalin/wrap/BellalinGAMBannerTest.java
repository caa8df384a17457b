/*
 * Robolectric tests that run the wrapper SDK against a local stub server. Each test initializes
 * the SDK and polls until init and the config fetch have settled. It then drives banner bid
 * fetches or forces a config refetch. waitFor is the shared poll loop, and it runs the main looper
 * between checks so the SDK's posted callbacks are delivered.
 */
package ai.bellalin.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import ai.bellalin.ads.AdSize;
import ai.bellalin.ads.BellalinAdRequestStatus;
import ai.bellalin.common.configs.RootConfig;
import ai.bellalin.core.ConfigType;
import ai.bellalin.sdk.BellalinSdkConfiguration;
import ai.bellalin.sdk.BellalinSdkInitializationListener;
import ai.bellalin.sdk.BellalinWrap;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.lang.ref.Reference;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import stubserver.AdRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BellalinGAMBannerTest {

    @Before
    public void setUp() {
        // The stub server answers the SDK's config and bid requests, and it is started before
        // every test.
        StubServer.start();
    }

    /**
     * After init with the config service's configs, a 320x50 banner gets the bidder's bid as
     * targeting keys; a size nobody buys comes back as a no-fill error.
     */
    @Test
    public void bannerBidFromBidderAndNoDemandError() throws Exception {
        AtomicReference<Object> initResult = new AtomicReference<>();
        // The listener stores "ok" on success or else the error itself, so a non-null value means
        // init has reported.
        BellalinSdkInitializationListener listener = error -> initResult.set(error == null ? "ok" : error);
        BellalinWrap.Companion.initialize(
                new BellalinSdkConfiguration.Builder(RuntimeEnvironment.getApplication(), "app-1").build(), listener);
        // Init reporting is not enough on its own; the wrap config must also be cached before any
        // bid is requested.
        waitFor(() -> initResult.get() != null && WrapConfigProvider.INSTANCE.isCached(ConfigType.TYPE_WRAP_CONFIG));
        Reference.reachabilityFence(listener); // the SDK holds its listener weakly
        assertEquals("ok", initResult.get());
        // the config service sets one retry; the built-in default is two
        assertEquals(1, ((RootConfig) WrapConfigProvider.INSTANCE.getConfig(ConfigType.TYPE_ROOT)).getRetry().getCount());

        AdManagerAdRequest.Builder bidRequest = new AdManagerAdRequest.Builder();
        AtomicReference<Object> bid = new AtomicReference<>();
        // The callback stores the request builder on success or the error otherwise, so one
        // non-null value ends the wait below.
        BellalinGAMBanner banner = new BellalinGAMBanner("home_sticky_banner", new AdSize(320, 50));
        banner.fetchBid(bidRequest, (request, error) -> bid.set(error == null ? request : error));
        waitFor(() -> bid.get() != null);
        banner.destroy();
        // The message argument shows the error's text when the callback got an error instead of
        // the builder.
        assertTrue(String.valueOf(bid.get()), bid.get() instanceof AdManagerAdRequest.Builder);
        // The bid writes its targeting into bidRequest, the builder that was passed in, so
        // building that builder exposes the keys.
        Bundle targeting = bidRequest.build().getCustomTargeting();
        assertEquals("1.10", targeting.getString("mes_bid"));
        assertEquals("1.10", targeting.getString("mes_hbbin"));
        assertNotNull(targeting.getString("mes_request_id"));

        AdManagerAdRequest.Builder noDemand = new AdManagerAdRequest.Builder();
        AtomicReference<Error> failure = new AtomicReference<>();
        BellalinGAMBanner leaderboard = new BellalinGAMBanner("leaderboard", new AdSize(728, 90));
        leaderboard.fetchBid(noDemand, (request, error) -> failure.set(error));
        waitFor(() -> failure.get() != null);
        leaderboard.destroy();
        assertEquals(BellalinAdRequestStatus.NoFill.INSTANCE.getMessage(), failure.get().getMessage());
        // On no fill, mes_bid is present but empty, while a key that was never set reads as null.
        assertEquals("", noDemand.build().getCustomTargeting().getString("mes_bid"));
        assertNull(noDemand.build().getCustomTargeting().getString("mes_unknown"));
    }

    /**
     * A config service answering 200 with a body that is not JSON ("OK") is logged and dropped: the
     * configs already held stay and no exception escapes the fetch's coroutine (on a device, an app crash).
     */
    @Test
    public void configAnswerNotJsonKeepsConfigs() throws Exception {
        AtomicReference<Object> initResult = new AtomicReference<>();
        BellalinSdkInitializationListener listener = error -> initResult.set(error == null ? "ok" : error);
        BellalinWrap.Companion.initialize(
                new BellalinSdkConfiguration.Builder(RuntimeEnvironment.getApplication(), "app-1").build(), listener);
        // This wait is for the fetch job to finish, so the refetch below does not overlap the init
        // fetch.
        waitFor(() -> initResult.get() != null && !WrapConfigProvider.INSTANCE.getFetchJob().isActive());
        Reference.reachabilityFence(listener);
        assertTrue(WrapConfigProvider.INSTANCE.isCached(ConfigType.TYPE_WRAP_CONFIG));
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced so that an exception escaping a coroutine is recorded
        // rather than lost. The previous handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        AdRoutes.configsPlainAnswer = "OK";
        try { // fetch the configs again, even the cached ones, and wait for the fetch to end
            // runBlocking supplies the continuation for the suspend call
            // checkRequiredConfigOtherwiseRequest. The true argument forces a refetch even of
            // cached configs, and the test blocks until that fetch ends.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> WrapConfigProvider.INSTANCE
                    .checkRequiredConfigOtherwiseRequest(new ConfigType[]{ConfigType.TYPE_ROOT}, true, done));
        } finally {
            AdRoutes.configsPlainAnswer = null;
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The recorded throwable, if there is one, becomes the failure message.
        assertNull(String.valueOf(uncaught.get()), uncaught.get());
        assertTrue(WrapConfigProvider.INSTANCE.isCached(ConfigType.TYPE_WRAP_CONFIG));
    }

    /**
     * Polls for up to 30000 ms. On each miss it idles the main looper and sleeps 20 ms. If the
     * condition is still false after the deadline, it fails with "timed out".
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
