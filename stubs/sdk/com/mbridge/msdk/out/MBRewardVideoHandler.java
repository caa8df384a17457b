// Stand-in for the Mintegral SDK (not served by any registry): only the members this project calls.
package com.mbridge.msdk.out;

public class MBRewardVideoHandler {
    private RewardVideoListener listener;

    public void setRewardVideoListener(RewardVideoListener listener) { this.listener = listener; }
}
