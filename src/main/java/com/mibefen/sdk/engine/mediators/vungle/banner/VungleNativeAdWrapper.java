package com.mibefen.sdk.engine.mediators.vungle.banner;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a Vungle native banner is shown in, with its placement. */
public class VungleNativeAdWrapper extends FrameLayout {
    private final String placementReferenceId;

    public VungleNativeAdWrapper(Context context, String placementReferenceId) {
        super(context);
        this.placementReferenceId = placementReferenceId;
    }

    public String getPlacementReferenceId() {
        return placementReferenceId;
    }

    public FrameLayout getContainer() {
        return this;
    }
}
