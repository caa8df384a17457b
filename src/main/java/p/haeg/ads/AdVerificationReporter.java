/*
 * Forwards the verification outcome for one ad to a quality callback, adding the SDK id, the SDK
 * name and the current wall-clock time in milliseconds. Each method returns without doing anything
 * when it has nowhere to send the outcome.
 */
package p.haeg.ads;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public class AdVerificationReporter {

    public void reportNotVerified(Object ad, AdFormat format, DirectMediationAdNotVerifyReason reason, AdSdk adSdk, AdQualityTimeout externalCallback) {
        if (externalCallback == null) return;
        externalCallback.onAdNotVerified(ad, format, reason, adSdk.getId(), adSdk.getName(), System.currentTimeMillis());
    }

    public void reportVerified(Object ad, AdFormat format, AdSdk adSdk, AdQualityTimeout externalCallback) {
        if (externalCallback == null) return;
        externalCallback.onAdVerified(ad, format, adSdk.getId(), adSdk.getName(), System.currentTimeMillis());
    }

    /**
     * A blocked ad goes to the quality callback when one is present and to the listener only
     * otherwise, so a caller never gets both. The callback receives adUnitName while the listener
     * receives adUnitId.
     */
    public void reportBlocked(Object ad, AdFormat format, AdSdk adSdk,  String adUnitName, String adUnitId, AHListener listener, AdQualityTimeout externalCallback, AdBlockReason[] reasons) {
        if (externalCallback != null) {
            externalCallback.onAdBlocked(ad, format, reasons, adUnitName, adSdk.getId(), adSdk.getName(), System.currentTimeMillis());
        } else {
            if (listener == null) return;
            listener.onAdBlocked(ad, adUnitId, format, reasons);
        }
    }
}
