// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    private AdSize[] adSizes;
    private AppEventListener appEventListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) { this.adSizes = adSizes; }

    /** The last of the requested sizes is the one the placeholder fills. */
    @Override
    public AdSize getAdSize() {
        return adSizes == null || adSizes.length == 0 ? null : adSizes[adSizes.length - 1];
    }

    public void setAppEventListener(AppEventListener listener) { appEventListener = listener; }

    public AppEventListener getAppEventListener() { return appEventListener; }
}
