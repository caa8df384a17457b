/*
 * Drives PsmSimpleAdView under Robolectric inside an Activity. Each view gets parameters and a
 * listener that records event types, and refreshAd requests a creative. The first test checks the
 * HTML loaded into the view's WebView. The second checks that a view destroyed during its request
 * never reports to its listener.
 */
package psm.advertising.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** An inline MRAID ad is requested from the ad gateway, reported to the listener and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PsmSimpleAdViewTest {

    @Test
    public void refreshAdLoadsTheGatewayCreative() throws Exception {
        StubServer.start();
        // setup() takes the activity through create, start and resume before the view is added.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> events = new ArrayList<>();
        PsmSimpleAdView adView = newAdView(activity, "brbanner", events);

        adView.refreshAd();
        waitForEvent(events);

        assertEquals(PsmAdEventsListener.RESPONSE, (int) events.get(0));
        // ShadowWebView keeps the last loadDataWithBaseURL call. Its HTML must load mraid.js and
        // carry the request-1 and brbanner values passed in newAdView.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data, loaded.data.contains("src=\"mraid.js\""));
        assertTrue(loaded.data, loaded.data.contains("data-request=\"request-1\""));
        assertTrue(loaded.data, loaded.data.contains("for brbanner"));
    }

    /** A view destroyed while its ad downloads drops the answer instead of throwing on the main thread. */
    @Test
    public void destroyWhileLoadingDropsTheAd() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> destroyedEvents = new ArrayList<>();
        PsmSimpleAdView destroyed = newAdView(activity, "brbanner", destroyedEvents);
        destroyed.refreshAd();
        // The view is destroyed at once, before its download can answer.
        destroyed.destroy();

        // Downloads run one at a time, so the next view's answer comes after the destroyed one's.
        List<Integer> events = new ArrayList<>();
        newAdView(activity, "brbanner", events).refreshAd();
        waitForEvent(events);

        assertEquals(PsmAdEventsListener.RESPONSE, (int) events.get(0));
        // The destroyed view's listener must have received nothing; if it did, the list is shown
        // in the failure message.
        assertTrue(destroyedEvents.toString(), destroyedEvents.isEmpty());
    }

    private static PsmSimpleAdView newAdView(Activity activity, String spaceId, final List<Integer> events) {
        PsmSimpleAdView adView = new PsmSimpleAdView(activity);
        // setContentView replaces the activity's content, so in the second test the new view takes
        // the destroyed one's place.
        activity.setContentView(adView);
        PsmAdParameters params = new PsmAdParameters();
        params.spaceId = spaceId;
        // Every view uses request id request-1, which the first test looks for in the loaded HTML.
        params.requestId = "request-1";
        adView.setParams(params);
        adView.setPsmAdEventsListener(new PsmAdEventsListener() {
            @Override
            public void onPsmAdEvent(int eventType, PsmAdParameters psmAdParameters) {
                events.add(eventType);
            }
        });
        return adView;
    }

    /**
     * On timeout this returns quietly after 20 seconds instead of throwing. A missing event then
     * fails at events.get(0) with an IndexOutOfBoundsException.
     */
    private static void waitForEvent(List<Integer> events) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
