/*
 * Callbacks that report a verdict on each ad under direct mediation: blocked at load, blocked on
 * display, left unverified with a reason and code, or verified. Every call carries the ad object,
 * its format and the time spent processing it.
 */
package com.mibefen.sdk.adapter;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.adformat.AdFormat;

/** Per-ad verification callbacks for direct mediation. */
public interface AdQualityListener {
    void onAdBlocked(Object adObj, AdFormat adFormat, AdBlockReason[] blockReasons, String data, int osdtq, String osdtqString, long adProcessTime);

    void onAdBlockedOnDisplay(Object adObj, AdFormat adFormat, AdBlockReason[] blockReasons, String data, int osdtq, String osdtqString, long adProcessTime);

    /**
     * The reason is either a timeout or that validation was deferred until display.
     */
    void onAdNotVerified(Object adObj, AdFormat adFormat, DirectMediationAdNotVerifyReason reason, int code, String reasonStr, long adProcessTime);

    void onAdVerified(Object adObj, AdFormat adFormat, int osdtq, String osdtqString, long adProcessTime);
}
