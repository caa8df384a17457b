/*
 * Abstracts starting an ad SDK asynchronously with a completion callback and reading its current
 * initialization status.
 */
package com.inmobi.blend.ads.sdk;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.inmobi.blend.ads.listener.SDKInitCompleteListener;

public interface AdsSDKImpl {
    void initializeAsync(SDKInitCompleteListener listener);
    InitializationStatus isInitialized();
}
