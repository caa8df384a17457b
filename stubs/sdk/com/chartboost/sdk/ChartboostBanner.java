// Stand-in for the Chartboost SDK 8 (not served by any registry): only the members this project calls.
package com.chartboost.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class ChartboostBanner extends FrameLayout {
    private ChartboostBannerListener listener;

    ChartboostBanner(Context context) {
        super(context);
    }

    public void setListener(ChartboostBannerListener listener) { this.listener = listener; }
}
