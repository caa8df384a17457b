package com.mibefen.sdk.configuration.model.adapter;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.util.List;
import java.util.Map;

/**
 * One element of the SDK config's "adapters" array (Gson): for an ad format, the mediation
 * adapter class names of each network, keyed by the network's lower-case name.
 */
public class RefAdapterConfigDetails {
    private AdFormat adFormat;
    private Map<String, List<String>> adapters;

    public AdFormat getAdFormat() {
        return adFormat;
    }

    /** The network whose listed adapter name the given adapter class name contains; NONE if none. */
    public AdSdk getAdSdkByAdapterName(String adapterName) {
        if (adapters == null || adapterName == null) return AdSdk.NONE;
        for (Map.Entry<String, List<String>> entry : adapters.entrySet()) {
            if (entry.getValue() == null) continue;
            for (String name : entry.getValue()) {
                if (name != null && !name.isEmpty() && adapterName.contains(name)) {
                    return AdSdk.valueFrom(entry.getKey());
                }
            }
        }
        return AdSdk.NONE;
    }
}
