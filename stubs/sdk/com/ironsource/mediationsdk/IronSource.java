// Stand-in for the ironSource SDK 7 (not served by any registry): only the members this project calls.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class IronSource {
    private static final Set<ImpressionDataListener> impressionListeners = new CopyOnWriteArraySet<>();

    private IronSource() {}

    public static void addImpressionDataListener(ImpressionDataListener listener) { impressionListeners.add(listener); }

    public static void removeImpressionDataListener(ImpressionDataListener listener) { impressionListeners.remove(listener); }
}
