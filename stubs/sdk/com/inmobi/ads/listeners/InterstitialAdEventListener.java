// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

/**
 * The project overrides the four load and click callbacks both with the ad type and with Object
 * (the erased form): the typed ones are called and by default pass on to the Object ones.
 */
public abstract class InterstitialAdEventListener {
    public void onAdFetchSuccessful(InMobiInterstitial ad, AdMetaInfo info) { onAdFetchSuccessful((Object) ad, info); }

    public void onAdFetchSuccessful(Object ad, AdMetaInfo info) {}

    public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) { onAdLoadSucceeded((Object) ad, info); }

    public void onAdLoadSucceeded(Object ad, AdMetaInfo info) {}

    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) { onAdLoadFailed((Object) ad, status); }

    public void onAdLoadFailed(Object ad, InMobiAdRequestStatus status) {}

    public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params) { onAdClicked((Object) ad, params); }

    public void onAdClicked(Object ad, Map<Object, Object> params) {}

    public void onAdWillDisplay(InMobiInterstitial ad) {}

    public void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info) {}

    public void onAdDisplayFailed(InMobiInterstitial ad) {}

    public void onAdDismissed(InMobiInterstitial ad) {}

    public void onUserLeftApplication(InMobiInterstitial ad) {}

    public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards) {}
}
