// Stand-in for the Amazon Publisher Services (DTB) SDK (not served by any registry): only the members this project calls.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/** A bid request answers with a placeholder bid on the main looper. */
public final class DTBAdRequest {
    private DTBAdSize size;

    public void setSizes(DTBAdSize... sizes) {
        size = sizes.length == 0 ? null : sizes[0];
    }

    public void loadAd(DTBAdCallback callback) {
        String slotUuid = size == null ? null : size.slotUuid;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new DTBAdResponse(slotUuid)));
    }
}
