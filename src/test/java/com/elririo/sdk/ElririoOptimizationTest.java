package com.elririo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElririoOptimizationTest {

    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * The segment service's keys become the ad unit's targeting; logged events sent with
     * sendEventsData move the device into the clicked segment.
     */
    @Test
    public void fetchedTargetingAndSentEvents() throws Exception {
        ElririoOptimization optimization = new ElririoOptimization("net-1");
        optimization.init(RuntimeEnvironment.getApplication(), "gaid-1");
        optimization.fetch(Collections.singletonList("unit-a"));
        waitFor(() -> "0".equals(optimization.getCustomTargetingKeys("unit-a").get("tcpt_imp")));
        assertEquals("TCPT_NL", optimization.getCustomTargetingKeys("unit-a").get("tcpt"));

        optimization.logEvent("unit-a", "onAdImpression");
        optimization.logEvent("unit-a", "onAdClicked");
        optimization.logEvent("unit-a", "onAdLoaded"); // not asked for by the service
        assertEquals(2, optimization.getEventsData().getJSONArray("tracking").getJSONObject(0).getJSONArray("events").length());
        optimization.sendEventsData();
        waitFor(() -> "TCPT_CL".equals(segmentOf("net-1", "gaid-1", "unit-a")));
        waitFor(() -> optimization.getEventsData().length() == 0);
    }

    private static String segmentOf(String network, String device, String adUnit) throws Exception {
        URL url = new URL("https://serve.elririo.com/webview/segment?n_id=" + network + "&a_id=" + adUnit + "&d_id=" + device);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONArray units = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return units.getJSONObject(0).getJSONArray("targeting").getJSONObject(0).getString("value");
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
