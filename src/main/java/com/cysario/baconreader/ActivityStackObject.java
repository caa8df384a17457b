/*
 * Pairs a finished BaconReaderActivity with the intent that will restart it, so the switcher task
 * can recreate activities in their original order.
 */
package com.cysario.baconreader;

import android.content.Intent;

public class ActivityStackObject {
    private BaconReaderActivity activity;
    private Intent intent;

    public ActivityStackObject(BaconReaderActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public BaconReaderActivity getActivity() {
        return activity;
    }

    public Intent getIntent() {
        return intent;
    }
}
