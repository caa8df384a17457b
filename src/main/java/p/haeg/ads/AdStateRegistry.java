/*
 * Keeps the wrapper for each publisher ad object so its state can be read and the wrapper released
 * later. A WeakReference key compares by identity, so no lookup can use the map's hashing. Instead
 * each lookup scans the entries, skips those whose referent is gone and matches the referent with
 * equals. putAd fills the maps and the get and remove methods find entries by ad object. clearAll
 * releases and empties everything, while releaseAll calls resume then destroyAdapter on each
 * wrapper and keeps the entries.
 */
package p.haeg.ads;

import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Ads are keyed by weak references to the ad objects, one map per ad format
public class AdStateRegistry<T extends AdInstance> {

    /**
     * Entries whose ad object was collected stay in these maps, skipped by every lookup, until
     * destroyMapAds clears the whole map.
     */
    public final Map<WeakReference<Object>, T> bannerAds = new HashMap<>();
    public final Map<WeakReference<Object>, T> interstitialAds = new HashMap<>();
    public final Map<WeakReference<Object>, T> rewardedAds = new HashMap<>();
    public final Map<WeakReference<Object>, T> nativeAds = new HashMap<>();

    /**
     * A null key yields UNKNOWN without scanning, and a key with no live matching entry also ends
     * as UNKNOWN in getStateFromMap.
     */
    public AdStateResult getInterstitialState(Object key) {
        if (key == null) return AdStateResult.UNKNOWN;
        return getStateFromMap(interstitialAds, key);
    }

    public AdStateResult getRewardedState(Object key) {
        if (key == null) return AdStateResult.UNKNOWN;
        return getStateFromMap(rewardedAds, key);
    }

    /**
     * Only the first matching entry is released and removed. The key is removed after the loop
     * because removing from a HashMap while iterating its entrySet would throw
     * ConcurrentModificationException.
     */
    public final void removeAdFromMap(Map<WeakReference<Object>, T> adWrapperMap, Object key) {
        WeakReference<Object> foundKey = null;
        for (Map.Entry<WeakReference<Object>, T> entry : adWrapperMap.entrySet()) {
            if (entry.getKey() == null || entry.getKey().get() == null) continue;
            if (entry.getKey().get().equals(key)) {
                entry.getValue().release();
                foundKey = entry.getKey();
                break;
            }
        }
        if (foundKey != null) {
            foundKey.clear();
            adWrapperMap.remove(foundKey);
        }
    }

    public void removeAdForFormat(AdFormat adFormat, Object key) {
        if (key == null) return;
        // A format outside these four cases does nothing, and a null adFormat throws
        // NullPointerException from the switch.
        switch (adFormat) {
            case BANNER:
                removeAdFromMap(bannerAds, key);
                break;
            case INTERSTITIAL:
                removeAdFromMap(interstitialAds, key);
                break;
            case REWARDED:
                removeAdFromMap(rewardedAds, key);
                break;
            case NATIVE:
                removeAdFromMap(nativeAds, key);
                break;
        }
    }


    /**
     * Each call wraps the key in a new WeakReference, which never equals an existing one, so
     * adding the same ad twice leaves two entries. Lookups then return whichever entry iteration
     * reaches first, and a remove takes out only that one. A null key makes an entry that no
     * lookup ever matches.
     */
    public void putAd(AdFormat adFormat, Object key, T adWrapper) {
        switch (adFormat) {
            case BANNER:
                bannerAds.put(new WeakReference<>(key), adWrapper);
                break;
            case INTERSTITIAL:
                interstitialAds.put(new WeakReference<>(key), adWrapper);
                break;
            case REWARDED:
                rewardedAds.put(new WeakReference<>(key), adWrapper);
                break;
            case NATIVE:
                nativeAds.put(new WeakReference<>(key), adWrapper);
                break;
        }
    }

    /**
     * Takes the class-wide lock, shared only with releaseAll, while each wrapper is released and
     * its map emptied.
     */
    public void clearAll() {
        synchronized (AdStateRegistry.class) {
            destroyMapAds(bannerAds);
            destroyMapAds(interstitialAds);
            destroyMapAds(nativeAds);
            destroyMapAds(rewardedAds);
        }
    }

    public T getAdForFormat(AdFormat adFormat, Object key) {
        if (key == null) return null;
        switch (adFormat) {
            case BANNER:
                return findAdInMap(bannerAds, key);
            case INTERSTITIAL:
                return findAdInMap(interstitialAds, key);
            case REWARDED:
                return findAdInMap(rewardedAds, key);
            case NATIVE:
                return findAdInMap(nativeAds, key);
        }
        return null;
    }

    public final AdStateResult getStateFromMap(Map<WeakReference<Object>, T> adWrapperMap, Object key) {
        for (Map.Entry<WeakReference<Object>, T> entry : adWrapperMap.entrySet()) {
            if (entry.getKey() == null || entry.getKey().get() == null)
                continue;
            if (entry.getKey().get().equals(key)) {
                return entry.getValue().getState();
            }
        }
        return AdStateResult.UNKNOWN;
    }

    /**
     * Every wrapper is released before the map is emptied, including those whose ad object was
     * already collected.
     */
    public final void destroyMapAds(Map<WeakReference<Object>, T> adWrapperMap) {
        for (Map.Entry<WeakReference<Object>, T> entry : adWrapperMap.entrySet()) {
            entry.getValue().release();
        }
        adWrapperMap.clear();
    }

    /**
     * The first match in HashMap iteration order wins, and null comes back when none matches.
     */
    public final T findAdInMap(Map<WeakReference<Object>, T> adWrapperMap, Object key) {
        for (Map.Entry<WeakReference<Object>, T> entry : adWrapperMap.entrySet()) {
            if (entry.getKey() == null || entry.getKey().get() == null) continue;
            if (entry.getKey().get().equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Every view is removed as a banner key, so a view registered under another format is left in
     * place.
     */
    public void removeAdViews(List<ViewGroup> adViews) {
        for (int i = 0; i < adViews.size(); i++) {
            removeAdForFormat(AdFormat.BANNER, adViews.get(i));
        }
    }

    /**
     * Unlike clearAll, this leaves all entries in the maps, so the same wrappers can still be
     * found afterwards.
     */
    public void releaseAll() {
        synchronized (AdStateRegistry.class) {
            pauseMapAds(bannerAds);
            pauseMapAds(interstitialAds);
            pauseMapAds(rewardedAds);
            pauseMapAds(nativeAds);
        }
    }

    /**
     * Calls resume before destroyAdapter on each wrapper and removes nothing.
     */
    public final void pauseMapAds(Map<WeakReference<Object>, T> adWrapperMap) {
        for (Map.Entry<WeakReference<Object>, T> entry : adWrapperMap.entrySet()) {
            entry.getValue().resume();
            entry.getValue().destroyAdapter();
        }
    }
}
