// Stand-in for the Chartboost SDK 8 (not served by any registry): only the members this project calls.
package com.chartboost.sdk;

import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostClickError;
import com.chartboost.sdk.Events.ChartboostClickEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;

public interface ChartboostBannerListener {
    void onAdCached(ChartboostCacheEvent event, ChartboostCacheError error);

    void onAdShown(ChartboostShowEvent event, ChartboostShowError error);

    void onAdClicked(ChartboostClickEvent event, ChartboostClickError error);
}
