/*
 * Keeps one preloaded native banner view for a rotating list of placements. A view is lent out
 * once, and handing it out at once starts loading the next one. loadCachedAd fills the single
 * slot. getAdView empties the slot through getCachedAdView, which then calls
 * requestNextCachedAdView to pick the next placement from cacheCount and refill the slot.
 * Subclasses supply the ad type passed to each new view and the tag used in logs. pause and
 * destroy act only on the view waiting in the slot.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.List;
import java.util.Random;

public abstract class BlendAdsCacheFactory {

    abstract String getAdType();

    abstract String getLogTag();

    /**
     * Counts refills since the last destroy, and it picks which placement index is loaded next.
     */
    int cacheCount;
    private BlendNativeBannerAdViewInternal cachedAdViewInternal;
    /**
     * Holds the placement name that was last requested or handed out, and it is compared against
     * the next candidate so the same placement is not loaded twice in a row.
     */
    private String currentAdPlacement;
    private final Context context;
    private Random random = new Random();
    private final List<String> placementModels;
    private final BlendAdUtils prefUtils;

    BlendAdsCacheFactory(Context context, List<String> list, BlendAdUtils prefUtils) {
        this.context = context;
        placementModels = list;
        this.prefUtils = prefUtils;
    }

    /**
     * Creates and preloads a view only when the slot is empty. The lock is on the class, so it is
     * shared by every subclass instance. A second call while a view is waiting does not replace
     * that view.
     */
    void loadCachedAd(String str) {
        if (cachedAdViewInternal == null) {
            synchronized (BlendAdsCacheFactory.class) {
                if (cachedAdViewInternal == null) {
                    BlendNativeBannerAdViewInternal cachedAdViewInternal = new BlendNativeBannerAdViewInternal(context, str, getAdType());
                    this.cachedAdViewInternal = cachedAdViewInternal;
                    cachedAdViewInternal.loadAndPause();
                }
            }
        }
        // This runs even when an existing view was kept, so it holds the last name requested,
        // which may not be the placement that the waiting view was built for.
        currentAdPlacement = str;
    }

    /**
     * When ads are disabled, the waiting view is destroyed and null is returned. Otherwise a view
     * is always returned: it is loaded on demand if the slot is empty, then handed out through
     * getCachedAdView.
     */
    BlendNativeBannerAdViewInternal getAdView(String str) {
        if (!prefUtils.isAdsEnable()) {
            BlendNativeBannerAdViewInternal blendNativeBannerAdViewInternal = cachedAdViewInternal;
            if (blendNativeBannerAdViewInternal != null) {
                blendNativeBannerAdViewInternal.destroy();
                cachedAdViewInternal = null;
            }
            return null;
        } else if (cachedAdViewInternal == null) {
            loadCachedAd(str);
            return getCachedAdView(str);
        } else {
            return getCachedAdView(str);
        }
    }

    /**
     * The slot must be non-null here, and both callers in getAdView ensure this. The view is
     * renamed to the requested placement, the slot is cleared so the view is not lent out twice,
     * and then a refill is started.
     */
    private BlendNativeBannerAdViewInternal getCachedAdView(String str) {
        BlendNativeBannerAdViewInternal blendNativeBannerAdViewInternal = cachedAdViewInternal;
        blendNativeBannerAdViewInternal.updatePlacementName(str);
        cachedAdViewInternal = null;
        currentAdPlacement = str;
        requestNextCachedAdView();
        return blendNativeBannerAdViewInternal;
    }

    private void requestNextCachedAdView() {
        cacheCount = cacheCount + 1;
        // This is round-robin over the placements. With [a, b, c] and cacheCount going from 0 to
        // 1, it picks b. An empty list makes the modulo throw ArithmeticException.
        String nextPlacement = placementModels.get(cacheCount % placementModels.size());
        // Avoid caching the placement that was just handed out
        if (nextPlacement.equals(currentAdPlacement) && placementModels.size() > 1) {
            int size = placementModels.size();
            // Picks a random index from (cacheCount % size) + 1 up to (cacheCount % size) + size - 1
            // inclusive. With size 3 and a start of 1, it returns 2 to 3, and 3 % 3 wraps to index 0.
            int randomIndex = getRandomNumberInRange(cacheCount % size + 1, cacheCount % size + size - 1);
            // The modulo maps the random range back into the list, so the result can be any index
            // except cacheCount % size. That index is the placement that just matched.
            nextPlacement = placementModels.get(randomIndex % placementModels.size());
        }
        Diagnostics.d(getLogTag(), "Loading nextPlacement " + nextPlacement);
        loadCachedAd(nextPlacement);
    }

    /**
     * nextInt is exclusive at its bound, so adding 1 makes i2 inclusive. With a list of size 2 the
     * range holds one value, so the choice is fixed.
     */
    private int getRandomNumberInRange(int i, int i2) {
        return random.nextInt((i2 - i) + 1) + i;
    }

    void pause() {
        if (cachedAdViewInternal != null) {
            Diagnostics.d(getLogTag(), "pausing cached placement " + currentAdPlacement);
            cachedAdViewInternal.pause();
        }
    }

    /**
     * Resetting cacheCount makes the next rotation start again at index 1.
     */
    void destroy() {
        if (cachedAdViewInternal != null) {
            Diagnostics.d(getLogTag(), "destroying cached placement " + currentAdPlacement);
            cachedAdViewInternal.destroy();
            cachedAdViewInternal = null;
        }
        cacheCount = 0;
    }
}
