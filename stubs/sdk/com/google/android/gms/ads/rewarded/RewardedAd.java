// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private String adUnitId;
    private FullScreenContentCallback callback;

    public String getAdUnitId() { return adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public ResponseInfo getResponseInfo() { return ResponseInfo.PLACEHOLDER; }
}
