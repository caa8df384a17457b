/*
 * Supplies banner ads at fixed list positions for list adapters. onCreate, run from the
 * constructor, creates one AdBanner per position from the superclass and stores it in a sparse
 * array keyed by position; hasAdPosition and getAdItem read that array, while getAdBanner and
 * getAdBannerView inspect the adapter's own item list. Lifecycle calls fan out to every stored
 * banner through adLifeCycle, and visibilityManager pauses banners out of view and resumes visible
 * ones.
 */
package com.cysario.baconreader.ads;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AdHelperListView extends AdHelper {
    public static final String TAG = "1LAdView";
    /**
     * Keys are list positions; stays empty if ads were unavailable when onCreate ran.
     */
    private SparseArray<AdBanner> items = new SparseArray<>();
    private String adType;

    private AdHelperListView(Activity activity, String placementId, int[] positions, OnBillingReadyListener l, String adType) {
        super(activity, placementId, positions, l);
        this.adType = adType;
        onCreate();
    }

    public static class Builder extends AdHelper.Builder<AdHelperListView> {
        private String adType;

        public Builder(Activity activity) { super(activity); }

        public Builder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        @Override public AdHelperListView create() {
            return new AdHelperListView(activity, placementId, positions, onBillingReadyListener, adType);
        }
    }

    @Override
    protected void onCreate() {
        if (!isAvailable()) return;
        for (int i : getPositions()) {
            // append is meant for increasing keys; with out-of-order positions it behaves like
            // put, and a duplicate position replaces the earlier banner.
            items.append(i, new AdBanner(adType, getPlacementId()));
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public AdBanner getAdItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean hasAdPosition(int position) {
        return items.get(position) != null;
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    @Override
    public boolean isBannerViewType(List<Object> items, int position) {
        Object item = items.get(position);
        return (item instanceof AdBanner);
    }

    public AdBanner getAdBanner(List<Object> items, int position) {
        AdBanner adBanner = null;
        // An out-of-range position or a non-banner item gives null instead of throwing; example:
        // position 5 in a 5-item list returns null.
        if (position >= 0 && position < items.size() && isBannerViewType(items, position)) {
            Object item = items.get(position);
            adBanner = (AdBanner)item;
        }
        return adBanner;
    }

    public View getAdBannerView(List<Object> items, int position, View convertView, ViewGroup parent) {
        View result = null;
        if (position >= 0 && position < items.size() && isBannerViewType(items, position)) {
            Object item = items.get(position);
            AdBanner adBanner = (AdBanner)item;
            // A null result tells the caller it must build the row view itself.
            result = adBanner.getView(convertView, parent);
        }
        return result;
    }

    @Override
    public void onStop() {
        adLifeCycle(3);
    }

    @Override
    public void onDestroy() {
        adLifeCycle(4);
    }

    @Override
    public void onStart() {
        adLifeCycle(0);
    }

    @Override
    public void onResume() {
        adLifeCycle(1);
    }

    @Override
    public void onPause() {
        adLifeCycle(2);
    }

    // lifeCycleType: 0 start, 1 resume, 2 pause, 3 stop, 4 destroy
    private void adLifeCycle(int lifeCycleType) {
        // Nothing is forwarded when ads are unavailable; otherwise every stored banner gets the
        // same call in key order, for example type 2 pauses all of them.
        if (isAvailable()) {
            for (int i = 0; i < items.size(); i++) {
                int key = items.keyAt(i);
                switch (lifeCycleType) {
                    case 0:
                        items.get(key).onStart();
                        break;
                    case 1:
                        items.get(key).onResume();
                        break;
                    case 2:
                        items.get(key).onPause();
                        break;
                    case 3:
                        items.get(key).onStop();
                        break;
                    case 4:
                        items.get(key).onDestroy();
                        break;
                }
            }
        }
    }

    public void visibilityManager(ArrayList<Integer> visibleAdPositions) {
        // Example: positions {3, 13} with visible [3] resumes 3 and pauses 13; contains compares
        // the boxed int by value.
        for (int i : getPositions()) {
            AdBanner adItem = getAdItem(i);
            if (adItem != null) {
                if (!visibleAdPositions.contains(i)) {
                    adItem.onPause();
                } else adItem.onResume();
            }
        }
    }

}
