/*
 * A container view that shows a cached internal ad view for a named placement, with a fallback
 * size defaulting to "small". Each constructor injects the view cache from whichever context
 * implements the component: programmatic creation checks the given context first, while XML
 * inflation checks the application context first. Nothing is fetched at construction; resume pulls
 * the ad from the cache and attaches it once, pause forwards to it, and destroy tears it down and
 * detaches this view from its parent.
 */
package com.inmobi.blend.ads.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.inmobi.blend.ads.R;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.di.BlendAdsComponent;

import javax.inject.Inject;

public class BlendNativeBannerAdView extends FrameLayout {

    private static final String TAG = "BlendNativeBannerAdView";

    private final String adPlacementName;
    private final String fallBackAdSize;

    /**
     * Set by the first resume that gets a view from the cache; once non-null, later resumes reuse
     * it without asking the cache again.
     */
    private BlendNativeBannerAdViewInternal nativeBannerAdViewInternal;

    /**
     * Stays null when neither context implements the component, and then no ad is ever loaded.
     */
    @Inject
    BlendAdsViewCacheImpl adsViewCache;

    public BlendNativeBannerAdView(Context context, String adPlacementName) {
        this(context, adPlacementName, "small");
    }

    public BlendNativeBannerAdView(Context context, String adPlacementName, String fallBackAdSize) {
        super(context);
        this.adPlacementName = adPlacementName;
        this.fallBackAdSize = fallBackAdSize;
        Context applicationContext = context.getApplicationContext();

        // The given context is checked before the application context; the XML constructor checks
        // them the other way round.
        if (context instanceof BlendAdsComponent) {
            // if context is the provider of the component
            ((BlendAdsComponent) context).inject(this);
        } else if (applicationContext instanceof BlendAdsComponent) {
            // otherwise if app context is the provider of the component
            ((BlendAdsComponent) applicationContext).inject(this);
        }
    }

    /**
     * Used by layout inflation; delegates with a default style attribute of 0.
     */
    public BlendNativeBannerAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlendNativeBannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray adsViewArgs = getContext().obtainStyledAttributes(attrs,
                R.styleable.BlendNativeBannerAdView, defStyleAttr, 0);
        // Null when the layout does not set adPlacementName; unlike the fallback size, no default
        // is applied.
        adPlacementName = adsViewArgs.getString(R.styleable.BlendNativeBannerAdView_adPlacementName);
        // A missing fallbackAdSize becomes "small", the same default as the two-argument
        // constructor.
        fallBackAdSize = (adsViewArgs.getString(R.styleable.BlendNativeBannerAdView_fallbackAdSize) != null) ? adsViewArgs.getString(R.styleable.BlendNativeBannerAdView_fallbackAdSize) : "small";
        adsViewArgs.recycle();

        Context applicationContext = context.getApplicationContext();

        if (applicationContext instanceof BlendAdsComponent) {
            // if app context is the provider of the component
            ((BlendAdsComponent) applicationContext).inject(this);
        } else if (context instanceof BlendAdsComponent) {
            // otherwise if context is the provider of the component
            ((BlendAdsComponent) context).inject(this);
        }
    }

    /**
     * Returns early once a view is held, so repeated resumes neither query the cache again nor
     * re-attach.
     */
    private void loadFromCache() {
        if (nativeBannerAdViewInternal != null) {
            // already loaded
            return;
        }

        if (adsViewCache != null) {
            // The cache may give back null; the steps below still run, clearing children and
            // attempting an empty attach.
            nativeBannerAdViewInternal = adsViewCache.getAdView(adPlacementName, fallBackAdSize);
        }

        // clear stale views if any
        if (getChildCount() > 0) {
            removeAllViews();
        }

        // A cached view may still sit in another container, and addView would throw for a child
        // that already has a parent, so it is detached first.
        if (nativeBannerAdViewInternal != null && nativeBannerAdViewInternal.getParent() != null) {
            //remove the view from previous parent
            ((ViewGroup) nativeBannerAdViewInternal.getParent()).removeView(nativeBannerAdViewInternal);
        }

        // With a null view this reaches addView(null), whose exception attachAdView catches.
        attachAdView(nativeBannerAdViewInternal);
    }

    /**
     * Does nothing until a resume has obtained a view.
     */
    public void pause() {
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.pause();
        }
    }


    /**
     * Loading happens here rather than in the constructor, so the first resume both attaches and
     * resumes the cached ad.
     */
    public void resume() {
        loadFromCache();
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.resume();
        }
    }

    /**
     * Catches what addView throws, for example for a null view or a child that still has a parent,
     * and only logs it at debug level.
     */
    private void attachAdView(@Nullable View adView) {
        try {
            this.addView(adView);
        } catch (Exception e) {
            Log.d(TAG, "Exception while rendering ad: " + e);
        }
    }

    /**
     * The inner ad is destroyed before children and the parent link are removed, leaving this view
     * empty and detached.
     */
    public void destroy() {
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.destroy();
        }
        if (getChildCount() > 0) {
            removeAllViews();
        }

        if (getParent() != null) {
            //remove the view from previous parent
            ((ViewGroup) this.getParent()).removeView(this);
        }
    }

}
