/*
 * Callback that receives the Google Mobile Ads initialization status once SDK startup finishes.
 */
package com.inmobi.blend.ads.listener;

import com.google.android.gms.ads.initialization.InitializationStatus;

public interface SDKInitCompleteListener {
    public void onInitializationComplete(InitializationStatus initializationStatus);
}
