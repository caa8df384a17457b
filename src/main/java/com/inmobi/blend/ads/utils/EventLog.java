package com.inmobi.blend.ads.utils;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A simple wrapper for sending events to the ad event reporter.
 */
@Singleton
public class EventLog {
    private static final String TAG = EventLog.class.getSimpleName();

    private final AdEventReporter adEventReporter;

    // event names
    public static final String EVENT_A9_BID_REQUESTED = "A9_BID_REQUESTED";
    public static final String EVENT_A9_BID_RECEIVED = "A9_BID_RECEIVED";
    public static final String EVENT_AD_IMPRESION = "AD_IMPRESSION";
    public static final String EVENT_AD_CLICKED = "AD_CLICKED";
    public static final String EVENT_AD_LOADED = "AD_LOADED";
    public static final String EVENT_AD_FAILED = "AD_FAILED";
    /**
     * The reported name is AD_NO_RC_ERROR, which differs from the constant's name.
     */
    public static final String EVENT_AD_REMOTE_CONFIG_ERROR = "AD_NO_RC_ERROR";

    /**
     * Package-private, so instances come through injection or EventLog_Factory in this package.
     */
    @Inject
    EventLog(AdEventReporter adEventReporter) {
        this.adEventReporter = adEventReporter;
    }

    /**
     * Reports an event with the given parameters.
     *
     * @param eventId The id of the event
     * @param params  the parameters that needs to be set
     */
    public void trackEvent(String eventId, HashMap<String, String> params) {
        // Params are passed on as given. The event name should be one of the constants above.
        adEventReporter.reportEvent(eventId, params);
    }

}
