// Stand-in for the AdColony SDK 4 (not served by any registry): only the members this project calls.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public abstract void onRequestFilled(AdColonyAdView ad);

    public void onRequestNotFilled(AdColonyZone zone) {}

    public void onOpened(AdColonyAdView ad) {}

    public void onClosed(AdColonyAdView ad) {}

    public void onLeftApplication(AdColonyAdView ad) {}

    public void onClicked(AdColonyAdView ad) {}
}
