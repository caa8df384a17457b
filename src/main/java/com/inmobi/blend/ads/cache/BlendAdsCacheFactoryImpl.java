/*
 * Concrete cache factory whose ad type can be changed after construction. New views are created
 * with whatever type is set at load time, and each load is logged with the running refill count.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.List;

public class BlendAdsCacheFactoryImpl extends BlendAdsCacheFactory {

  private static final String TAG = "BlendAdsCacheFactoryImpl";
  private String adType;

  public BlendAdsCacheFactoryImpl(
      Context context, String adType, List<String> placementModels, BlendAdUtils prefUtils) {
    super(context, placementModels, prefUtils);
    this.adType = adType;
  }

  @Override
  public void loadCachedAd(String placementName) {
    super.loadCachedAd(placementName);
    Diagnostics.d(TAG,
        "Loading cached ad view: " + placementName + " with adsRequsted: " + super.cacheCount);
  }

  /**
   * This affects only views created by later loads. A view already waiting in the slot keeps the
   * type it was built with.
   */
  public void setAdType(String adType) {
    this.adType = adType;
  }

  @Override
  String getAdType() {
    return adType;
  }

  @Override
  String getLogTag() {
    return TAG;
  }
}
