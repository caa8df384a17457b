// Stand-in for the Mintegral AdMob adapters (not served by any registry): only the members this project calls.
package com.mbrg.adapter.custom.interstitialvideoanativedapter;

public class MBridgeCustomAdapterInterstitialVideoNative {
}
