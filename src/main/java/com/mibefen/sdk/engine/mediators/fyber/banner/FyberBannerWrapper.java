package com.mibefen.sdk.engine.mediators.fyber.banner;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a Fyber banner is shown in, with the banner placement it serves. */
public class FyberBannerWrapper extends FrameLayout {
    private final String placementId;

    public FyberBannerWrapper(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public FrameLayout getContainer() {
        return this;
    }
}
