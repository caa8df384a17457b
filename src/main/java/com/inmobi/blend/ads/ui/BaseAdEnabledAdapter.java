/*
 * Keeps two lists that share the ad views of a RecyclerView adapter. adViews is the full set, and
 * pauseAds and destroyAds walk it. visibleAdViews is kept in step by the attach and detach
 * callbacks: a view is added and resumed when its holder attaches, and removed and paused when the
 * holder detaches. resumeAds reads visibleAdViews, but only once adViews is non-empty, so the two
 * lists must be filled together for resuming to work.
 */
package com.inmobi.blend.ads.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.blend.ads.ui.viewholder.AdsViewHolder;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter class that manages ad views using {@link RecyclerView} view lifecycle events.
 * Only destroy ads using the method {@link #destroyAds()}
 * <p>
 * During {@link #onViewAttachedToWindow(RecyclerView.ViewHolder)} and {@link #onViewDetachedFromWindow(RecyclerView.ViewHolder)}, the ad
 * becomes active/inactive respectively. {@link #resumeAds()} resumes only the visible adViews.
 */
public abstract class BaseAdEnabledAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<BlendNativeBannerAdView> adViews = new ArrayList<>();
    /**
     * Being an ArrayList, this list keeps duplicates: a view attached twice is stored twice, and
     * each detach's remove drops only one of those entries.
     */
    public List<BlendNativeBannerAdView> visibleAdViews = new ArrayList<>();
    public boolean shouldResumeAds = true;

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof AdsViewHolder) {
            final AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
            Diagnostics.d(getClass().getSimpleName(), "onViewAttachedToWindow() - AdViewHolder=" + holder);
            final BlendNativeBannerAdView adView = adsViewHolder.getAdView();
            if (adView != null) {
                visibleAdViews.add(adView);
                adView.resume();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
            Diagnostics.d(getClass().getSimpleName(), "onViewDetachedFromWindow() - AdViewHolder=" + holder);
            final BlendNativeBannerAdView adView = adsViewHolder.getAdView();
            if (adView != null) {
                visibleAdViews.remove(adView);
                adView.pause();
            }
        }
    }

    public void pauseAds() {
        if (Utils.isListEmpty(adViews)) {
            return;
        }

        for (BlendNativeBannerAdView adView : adViews) {
            adView.pause();
        }
    }

    public void resumeAds() {
        // The emptiness check is on adViews, not visibleAdViews, so with adViews empty the visible
        // views stay paused and shouldResumeAds is left unchanged.
        if (Utils.isListEmpty(adViews)) {
            return;
        }

        shouldResumeAds = true;
        for (BlendNativeBannerAdView adView: visibleAdViews) {
            adView.resume();
        }
    }

    public void destroyAds() {
        if (Utils.isListEmpty(adViews)) {
            return;
        }

        for (BlendNativeBannerAdView adView : adViews) {
            adView.destroy();
        }
        // Both lists are emptied after destroying, so later pause, resume or destroy calls find
        // none of the destroyed views.
        visibleAdViews.clear();
        adViews.clear();
    }
}
