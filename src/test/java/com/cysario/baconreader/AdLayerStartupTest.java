package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cysario.baconreader.ads.billing.PurchaseHandler;
import com.inmobi.blend.ads.BlendAdsSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdLayerStartupTest {

    /** Marks the user as paid (the billing result) before the app starts. */
    public static class PaidBaconReader extends TestBaconReader {
        @Override
        public void onCreate() {
            PurchaseHandler.getInstance(this).onPurchaseUpdate(this, true);
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void freshTasks() throws Exception {
        TaskResult.freshTasks();
    }

    @After
    public void unpaid() {
        PurchaseHandler.getInstance(RuntimeEnvironment.getApplication()).onPurchaseUpdate(RuntimeEnvironment.getApplication(), false);
    }

    /** At start-up the app builds its Dagger graph, which injects the ad SDK that init then sizes. */
    @Test
    public void graphInjectsAndStartsBlendAdsSdk() {
        BaconReader app = (BaconReader) RuntimeEnvironment.getApplication();
        assertNotNull(app.getAppDispatchingAndroidInjector());
        assertNotNull(app.blendAdsSdk);
        assertSame(BlendAdsSdk.getInstance(), app.blendAdsSdk);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, app.blendAdsSdk.bannerWidth);
    }

    /** A paid user gets no ad graph at start-up; built later (for an activity), it starts no ads. */
    @Test
    @Config(application = PaidBaconReader.class)
    public void paidUserStartsNoAds() {
        BaconReader app = (BaconReader) RuntimeEnvironment.getApplication();
        assertNull(app.blendAdsSdk);
        app.injectIfNecessary();
        assertNotNull(app.blendAdsSdk);
        assertEquals(0, app.blendAdsSdk.bannerWidth);
    }
}
