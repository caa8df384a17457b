/*
 * Reads the Play install-referrer broadcast, extracts the utm_campaign value from the referrer,
 * and stores extra keys when that value contains "qlink" in any letter case. It then starts an
 * analytics session if none is active and hands the same intent to FlurryInstallReceiver.
 * Broadcasts with another action, no context or no extras are only logged.
 */
package com.cysario.baconreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryInstallReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Handles the install referrer from google play, to get campaigns
 */
public class InstallReceiver extends BroadcastReceiver {

    public static final String TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Diagnostics.i(this, TAG, "onReceive w/action = " + intent.getAction() +
         ",w/context = " + (context != null)
         +
         ",w/extras = " + (intent.getExtras() != null));

        if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            if (context != null && intent.getExtras() != null) {
                String carrier = "";
                try {
                    if (intent.hasExtra("referrer")) {
                        String referrer = intent.getStringExtra("referrer");
                        String decodedReferrer = null;
                        try {
                            // The whole referrer is decoded here, and each key and value is
                            // decoded again below. Example:
                            // "utm_source%3Dx%26utm_campaign%3DQLink" becomes
                            // "utm_source=x&utm_campaign=QLink", giving carrier "QLink", which
                            // matches "qlink".
                            decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            return;
                        }

                        String[] splitReferrer = decodedReferrer.split("&");
                        for (String param : splitReferrer) {
                            String[] arr = param.split("=");
                            // Parameters that do not split into exactly two parts are skipped; if
                            // utm_campaign appears more than once, the last value wins.
                            if (arr.length == 2) {
                                String key = URLDecoder.decode(arr[0], "UTF-8");
                                if (key.equals("utm_campaign")) {
                                    carrier = URLDecoder.decode(arr[1], "UTF-8");
                                }
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Decoding errors are logged, and carrier keeps whatever was found before the
                    // error, so the steps below still run.
                    Diagnostics.e(this, TAG, e.getMessage());
                    e.printStackTrace();
                }

                Diagnostics.e(this, TAG, "carrier=" + carrier);

                if (carrier != null && carrier.toLowerCase().contains("qlink")) {
                    installQLink();
                }

                // Starts the analytics SDK only when no session is active, so
                // FlurryInstallReceiver runs with the SDK built.
                if (!FlurryAgent.isSessionActive()) {
                    new FlurryAgent.Builder().withLogEnabled(BaconReader.diagnostics).build(context, Keys.getFlurryKey());
                }
                FlurryInstallReceiver flurry = new FlurryInstallReceiver();
                flurry.onReceive(context, intent);
            } else {
                Diagnostics.i(this, TAG, "Stop executing");
            }
        } else {
            Diagnostics.i(this, TAG, "Stop executing");
        }
    }

    private void installQLink() {
        Diagnostics.e(this, TAG, "installQLink");
        Keys.storeQLinkKeys();
    }

}
