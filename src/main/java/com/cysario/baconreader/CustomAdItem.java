/*
 * Wraps a native banner ad view as an ad item whose view type is always 0.
 */
package com.cysario.baconreader;

import com.inmobi.blend.ads.model.AdItem;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;

public class CustomAdItem extends AdItem<BlendNativeBannerAdView> {

    public CustomAdItem(BlendNativeBannerAdView item) {
        super(item);
    }

    @Override public int getType() {
        return 0;
    }
}
