package com.cysario.baconreader.elririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cysario.baconreader.JobUi;
import com.cysario.baconreader.ShadowAdvertisingIdClient;
import com.cysario.baconreader.TaskResult;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.AdRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CBRElririoSDKTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void freshTasks() throws Exception {
        TaskResult.freshTasks();
    }

    /**
     * MainActivity starts the ad-unit refresh, which fetches the elririo keys that the ad request
     * then carries; closing it sends the logged events.
     */
    @Test
    public void refreshFetchesTargetingAndClosingSendsEvents() throws Exception {
        // the app initialised elririo at start-up with the device's advertising id (from the host's Play services);
        // it caches its placements from the remote config too; home_sticky_banner is among them
        ActivityController<? extends Activity> activity = JobUi.launch();
        waitFor(() -> CBRElririoSDK.INSTANCE.getCustomTargetingKeys("home_sticky_banner") != null
                && "0".equals(String.valueOf(CBRElririoSDK.INSTANCE.getCustomTargetingKeys("home_sticky_banner").get("tcpt_imp"))));
        // the front page's banner request carries them to the ad server (at the latest the refresh after its impression)
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return AdRoutes.TARGETING.getOrDefault("home_sticky_banner", "").contains("tcpt=TCPT_NL");
        });

        CBRElririoSDK.INSTANCE.logEvent("home_sticky_banner", "onAdClicked");
        activity.destroy();
        waitFor(() -> "TCPT_CL".equals(segmentOf(CBRElririoSDK.NETWORK_CODE, ShadowAdvertisingIdClient.ID, "home_sticky_banner")));
    }

    private static String segmentOf(String network, String device, String adUnit) throws Exception {
        URL url = new URL("https://serve.elririo.com/webview/segment?n_id=" + network + "&a_id=" + adUnit + "&d_id=" + device);
        try (InputStream in = url.openStream()) {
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
