// Stand-in for the Amazon Publisher Services (DTB) SDK (not served by any registry): only the members this project calls.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
