// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static InitializationStatus status;

    private MobileAds() {}

    /** Completes on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        status = new InitializationStatus() {};
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    public static InitializationStatus getInitializationStatus() { return status; }

    public static void setAppMuted(boolean muted) {}

    public static void setAppVolume(float volume) {}

    public static VersionInfo getVersion() { return new VersionInfo(); }
}
