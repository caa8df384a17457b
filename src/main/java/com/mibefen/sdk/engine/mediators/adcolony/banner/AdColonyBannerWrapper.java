package com.mibefen.sdk.engine.mediators.adcolony.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColonyAdView;

/** The view a publisher puts in the layout for an AdColony banner; it holds the banner once loaded. */
public class AdColonyBannerWrapper extends FrameLayout {
    private AdColonyAdView adColonyAdView;

    public AdColonyBannerWrapper(Context context) {
        super(context);
    }

    public void setAdColonyAdView(AdColonyAdView adColonyAdView) {
        this.adColonyAdView = adColonyAdView;
    }

    public AdColonyAdView getAdColonyAdView() {
        return adColonyAdView;
    }

    public FrameLayout getContainer() {
        return this;
    }
}
