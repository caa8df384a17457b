/*
 * Runs two providers under Robolectric. Events tracked by an AdUsageTracker come back as targeting
 * values from an EnhancementsProvider. An ImagesProvider downloads its images into the app's
 * private files. Both flows complete later, so waitFor polls file sizes or fetch results, idling
 * the main looper between checks.
 */
package com.milelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;

import org.robolectric.RuntimeEnvironment;

import com.milelix.adusage.AdUsageTracker;
import com.milelix.enhancements.EnhancementsProvider;
import com.milelix.images.ImagesProvider;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MilelixProvidersTest {
    private Context context;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Usage events reach the tracker service; the config manager then profiles that advertising id. */
    @Test
    public void trackedTargetingComesBackAsEnhancements() throws Exception {
        final File cache = new File(context.getFilesDir(), "ad_usage.cache");
        // The overrides force logging on, report a network connection, drop log output and supply
        // fixed device data, so sending does not depend on the Robolectric environment.
        AdUsageTracker tracker = new AdUsageTracker(context.getSharedPreferences("usage", 0), cache) {
            @Override protected boolean isLoggingEnabled() { return true; }
            @Override protected boolean noNetworkConnection() { return false; }
            @Override protected void log(String message, Throwable e) { }
            @Override protected CoreSendingData createCoreSendingData() {
                CoreSendingData data = new CoreSendingData();
                data.guId = "guid-1";
                data.olaId = "baconreaderandV6";
                data.platform = "Android";
                data.adSdkVersion = "6.0.0";
                // The same advertising id is set on the EnhancementsProvider below. That id links
                // the tracked event to the values fetched later.
                data.advertisingId = "adid-1";
                data.version = "35";
                data.manufacturer = "robolectric";
                data.devname = "robolectric";
                return data;
            }
        };
        AdUsageTracker.Event event = new AdUsageTracker.Event();
        event.action = "impression";
        event.adProvider = "inmobi";
        event.parameters.add(new AdUsageTracker.Event.Parameter("gender", "f"));
        event.parameters.add(new AdUsageTracker.Event.Parameter("screen", "5\" phones")); // still valid JSON
        tracker.track(event);
        // Waits until the event has reached the cache file before forcing a send.
        waitFor(() -> cache.length() > 0);
        tracker.forceSend();
        waitFor(() -> cache.length() == 0); // sent events are removed from the cache

        EnhancementsProvider provider = new EnhancementsProvider(context.getSharedPreferences("enh", 0)) {
            @Override protected void log(String message, Throwable exception) { }
        };
        provider.setUpdateIntervalMillis(60000);
        provider.setAdvertisingId("adid-1");
        assertEquals(0, provider.fetchEnhancements("inmobi").size()); // starts the refresh
        // Later calls return the fetched values once the refresh has finished.
        waitFor(() -> provider.fetchEnhancements("inmobi").size() > 0);

        SimpleArrayMap<String, EnhancementsProvider.Enhancement> result = provider.fetchEnhancements("inmobi");
        // Each tracked parameter returns under its own name with source "adUsage". The screen
        // value keeps its embedded quote after the round trip.
        assertEquals("f", result.get("gender").value);
        assertEquals("adUsage", result.get("gender").source);
        assertEquals("5\" phones", result.get("screen").value);
    }

    /** Missing navigation images are downloaded to the private files and then served from there. */
    @Test
    public void imagesAreDownloadedAndServed() throws Exception {
        final ImagesProvider provider = new ImagesProvider(context) {
            @Override protected void log(String message, Throwable exception) { }
        };
        // Constructing the provider is enough to start downloads: the test waits for the REFRESH_6
        // file before asking for any image.
        waitFor(() -> context.getFileStreamPath(ImagesProvider.REFRESH_6).length() > 0);

        Bitmap image = provider.getImage(ImagesProvider.FORWARD_ENABLED);
        assertNotNull(image);
        // The FORWARD_ENABLED image decodes to a bitmap 48 pixels wide, and CLOSE is stored too
        // although it was never requested.
        assertEquals(48, image.getWidth());
        assertTrue(context.getFileStreamPath(ImagesProvider.CLOSE).exists());
    }

    /**
     * Polls every 20 ms for up to 20 seconds, sleeping before each main-looper idle so that posted
     * callbacks run. It throws AssertionError on timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
