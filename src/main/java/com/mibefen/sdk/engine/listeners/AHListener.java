package com.mibefen.sdk.engine.listeners;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.adformat.AdFormat;

/** Told by the engine when an ad it watches is blocked. */
public interface AHListener {
    void onAdBlocked(Object ad, String adUnitId, AdFormat adFormat, AdBlockReason[] reasons);
}
