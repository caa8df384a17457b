// Stand-in for the Mintegral SDK (not served by any registry): only the members this project calls.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.RelativeLayout;

public class MBBannerView extends RelativeLayout {
    private BannerAdListener listener;

    MBBannerView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) { this.listener = listener; }
}
