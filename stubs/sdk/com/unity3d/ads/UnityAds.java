// Stand-in for the Unity Ads SDK 3 (not served by any registry): only the members this project calls.
package com.unity3d.ads;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class UnityAds {
    private static final Set<IUnityAdsListener> listeners = new CopyOnWriteArraySet<>();

    private UnityAds() {}

    public static void addListener(IUnityAdsListener listener) { listeners.add(listener); }

    public static void removeListener(IUnityAdsListener listener) { listeners.remove(listener); }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INTERNAL_ERROR, SHOW_ERROR }
}
