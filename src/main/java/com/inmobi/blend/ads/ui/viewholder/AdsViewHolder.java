/*
 * Shows one ad in a RecyclerView row by placing the item's ad view inside the row's FrameLayout.
 * Before adding the view, it moves it out of any other parent.
 */
package com.inmobi.blend.ads.ui.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.blend.ads.model.AdItem;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;

public class AdsViewHolder extends RecyclerView.ViewHolder {
    private FrameLayout adFragmeLayout;
    private BlendNativeBannerAdView adView;

    public AdsViewHolder(@NonNull View itemView) {
        super(itemView);

        // The row's root view must be a FrameLayout, or this cast throws.
        adFragmeLayout = (FrameLayout) itemView;
    }


    public void bindView(AdItem adItem) {

        // An item without an ad view empties the slot and returns early.
        if (adItem.getAdView() == null) {
            adFragmeLayout.removeAllViews();
            adView = null;
            return;
        }

        ViewGroup container = adFragmeLayout;
        adView = adItem.getAdView();
        // Clears whatever the recycled row showed before.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // Detach the ad view from any previous parent before re-adding it
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }


    /**
     * Returns null before the first bind and after binding an item with no ad view.
     */
    public BlendNativeBannerAdView getAdView() {
        return adView;
    }
}
