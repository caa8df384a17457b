// Stand-in for the Mintegral SDK (not served by any registry): only the members this project calls.
package com.mbridge.msdk.out;

public class MBInterstitialHandler {
    private InterstitialListener listener;

    public void setInterstitialListener(InterstitialListener listener) { this.listener = listener; }
}
