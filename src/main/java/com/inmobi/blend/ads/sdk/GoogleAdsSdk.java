/*
 * Starts Google Mobile Ads with the injected context and silences app ad audio; singleton scope
 * gives one instance per component.
 */
package com.inmobi.blend.ads.sdk;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.inmobi.blend.ads.listener.SDKInitCompleteListener;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GoogleAdsSdk implements AdsSDKImpl {
    private final Context context;

    @Inject
    GoogleAdsSdk(Context context) {
        this.context = context;
    }

    @Override
    public void initializeAsync(SDKInitCompleteListener listener) {
        MobileAds.initialize(context, initializationStatus -> {
            // A null listener is allowed; the status is then dropped.
            if(listener == null) return;
            listener.onInitializationComplete(initializationStatus);
        });
        // Volume and mute are set right after initialization starts, without waiting for the
        // callback, and again on every call.
        MobileAds.setAppVolume(0f);
        MobileAds.setAppMuted(true);
    }

    @Override
    public InitializationStatus isInitialized() {
        // Returns the SDK status object rather than a boolean.
        return MobileAds.getInitializationStatus();
    }
}
