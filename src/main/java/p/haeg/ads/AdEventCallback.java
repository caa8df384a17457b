/*
 * Receives ad lifecycle events: close, redirect URI, error text and reward.
 */
package p.haeg.ads;

import android.net.Uri;

public interface AdEventCallback {
    void onAdClosed();
    void onRedirect(Uri url);
    void onAdError(String message);
    void onReward(SafeCallable rewardItem);
}
