/*
 * Builds a BlendAdsSdk under Robolectric from the real A9, bellalin, Vungle and GeoEdge managers
 * and calls init once. All managers read one JSON config through an anonymous
 * InitFirebaseRemoteConfig, and a BlendAdUtils that reports ads enabled and no CCPA opt-out. Each
 * event logged through EventLog is captured as a "name:placement_name" string. waitFor polls until
 * the asynchronous Google, A9 and bellalin results exist.
 */
package com.inmobi.blend.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.amazon.A9CacheManager_Factory;
import com.inmobi.blend.ads.bellalin.BellalinManagerImpl;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.geoedge.GeoEdgeManagerImpl;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk_Factory;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.utils.EventLog_Factory;
import com.inmobi.blend.ads.vungle.VungleManager;
import com.mibefen.sdk.engine.MibeFen;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlendAdsSdkTest {
    /**
     * The placement home_sticky_banner maps to slot a9-slot-1 under amazon_ads and to bl-slot-1
     * under bellalin. The assertions below look for those ids and that placement name.
     */
    private static final String ADS_CONFIG = "{\"ads_enabled\":true,\"positionIds\":[3],\"infeed_ads\":{},"
            + "\"amazon_ads\":{\"ads_enabled\":true,\"a9_refresh_rate\":60,"
            + "\"placements\":{\"home_sticky_banner\":{\"ads_type\":\"a9Small\",\"placement_id\":\"a9-slot-1\"}}},"
            + "\"bellalin\":{\"app_id\":\"app-1\",\"ads_enabled\":true,\"refresh_rate\":24,\"banner_ad_limit\":1,"
            + "\"placements\":{\"home_sticky_banner\":{\"ads_type\":\"small\",\"placement_id\":\"bl-slot-1\"}}}}";

    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * init starts Google ads, asks A9 and bellalin (configured from the config service) for bids,
     * passes consent to Vungle and starts the ad-quality SDK with the GeoEdge key.
     */
    @Test
    public void initRunsEveryAdSdk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the ads-config key gets a value and any other key reads as null. type.cast throws
        // ClassCastException if a caller asks for a non-String type.
        InitFirebaseRemoteConfig remoteConfig = new InitFirebaseRemoteConfig() {
            @Override
            public <T> T getValue(String key, Class<T> type) {
                return AdConfigFiles.getAdsConfigKey().equals(key) ? type.cast(ADS_CONFIG) : null;
            }
        };
        BlendAdUtils adUtils = new BlendAdUtils() {
            @Override public boolean isCCPAFlagOPTOUT() { return false; }
            @Override public boolean isAdsEnable() { return true; }
            @Override public boolean isAdsEnable(Context c) { return true; }
        };
        // A CopyOnWriteArrayList lets waitFor read the list on the test thread while the logger
        // adds entries from whatever thread it runs on.
        List<String> events = new CopyOnWriteArrayList<>();
        // Each event becomes its name, then ":", then its placement_name parameter, for example
        // EVENT_A9_BID_RECEIVED + ":a9-slot-1".
        EventLog eventLog = EventLog_Factory.newInstance((name, params) -> events.add(name + ":" + params.get("placement_name")));
        A9CacheManager a9 = A9CacheManager_Factory.newInstance(remoteConfig, adUtils, eventLog);
        BellalinManagerImpl bellalin = new BellalinManagerImpl(context, remoteConfig, adUtils, eventLog);
        // The a9 and bellalin objects passed in here are queried after init, so the test sees the
        // state init left in them.
        BlendAdsSdk sdk = BlendAdsSdk_Factory.newInstance(GoogleAdsSdk_Factory.newInstance(context), adUtils, a9,
                bellalin, new VungleManager(context, remoteConfig, adUtils, eventLog), new GeoEdgeManagerImpl(context));

        sdk.init(context, 320, 50);
        assertEquals(320, sdk.bannerWidth);
        // This is checked straight after init, before any waiting, so the GeoEdge key must reach
        // the MibeFen configuration during the init call itself.
        assertEquals("YOUR_GEOEDGE_API_KEY", MibeFen.getGeSdkConfiguration().getApiKey());
        // Polls until Google ads report an initialization status and A9 holds a bid for a9-slot-1.
        waitFor(() -> MobileAds.getInitializationStatus() != null && a9.getA9BidValue("a9-slot-1") != null);
        assertTrue(events.contains(com.inmobi.blend.ads.utils.EventLog.EVENT_A9_BID_RECEIVED + ":a9-slot-1"));
        waitFor(() -> bellalin.isInitialized() && events.contains("ad_bellalin_bid_received:bl-slot-1"));
        assertTrue(bellalin.getBid("home_sticky_banner") != null);
        bellalin.destroy();
    }

    /**
     * Checks the condition. While it is false, it runs the due main-looper tasks and sleeps 20 ms,
     * so callbacks posted to the main thread can fire. It throws AssertionError after 30 seconds.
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
