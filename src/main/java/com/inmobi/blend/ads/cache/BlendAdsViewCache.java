/*
 * Contract for preloading ad views, handing one out per placement and type, and pausing or
 * destroying the views still waiting.
 */
package com.inmobi.blend.ads.cache;

import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;

public interface BlendAdsViewCache {

  void buildCache();

  BlendNativeBannerAdViewInternal getAdView(String placementId, String adType);

  void pause();

  void destroy();
}
