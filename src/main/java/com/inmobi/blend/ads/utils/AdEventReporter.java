package com.inmobi.blend.ads.utils;

import java.util.HashMap;

/**
 * Receives the ad events EventLog tracks; the app decides where they go.
 */
public interface AdEventReporter {
    void reportEvent(String eventName, HashMap<String, String> params);
}
