// Stand-in for the ironSource SDK 7 (not served by any registry): only the members this project calls.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final String placementName;
    private BannerListener bannerListener;

    IronSourceBannerLayout(Context context, String placementName) {
        super(context);
        this.placementName = placementName;
    }

    public String getPlacementName() { return placementName; }

    public BannerListener getBannerListener() { return bannerListener; }

    public void setBannerListener(BannerListener listener) { bannerListener = listener; }

    public void removeBannerListener() { bannerListener = null; }
}
