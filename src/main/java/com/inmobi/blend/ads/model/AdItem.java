/*
 * Base for list items that each wrap one banner ad view and report a subclass-defined type code.
 */
package com.inmobi.blend.ads.model;

import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;

public abstract class AdItem<T extends BlendNativeBannerAdView> {
    private final T adView;

    public AdItem(T adView) {
        this.adView = adView;
    }

    public BlendNativeBannerAdView getAdView() {
        return adView;
    }

    abstract public int getType();

}
