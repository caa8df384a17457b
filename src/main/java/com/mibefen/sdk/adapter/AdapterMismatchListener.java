package com.mibefen.sdk.adapter;

import com.mibefen.sdk.engine.AdSdk;

import java.util.Map;

import p.haeg.ads.SdkVersionInfo;

/** Told once which integrated adapters do not fit the supported version ranges. */
public interface AdapterMismatchListener {
    void onAdapterMismatchDone(Map<AdSdk, SdkVersionInfo> adapterMismatchInfo);
}
