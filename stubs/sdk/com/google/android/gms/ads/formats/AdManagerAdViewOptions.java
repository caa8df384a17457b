// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private AdManagerAdViewOptions() {}

    public static final class Builder {
        public AdManagerAdViewOptions build() { return new AdManagerAdViewOptions(); }
    }
}
