// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private NativeAdOptions() {}

    public static final class Builder {
        public Builder setVideoOptions(VideoOptions options) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
