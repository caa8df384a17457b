/*
 * Declares how Amazon ads are initialized with an app key, how their config is read, and how A9
 * bids are fetched or removed by placement.
 */
package com.inmobi.blend.ads.amazon;

import android.content.Context;

import com.inmobi.blend.ads.model.AdsConfigModel;

import java.util.List;
import java.util.Map;

public interface A9CacheManagerImpl {

  void initAmazonAds(Context context, String appKey);

  AdsConfigModel.AmazonAdsConfigBean getAmazonConfig();

  void removeA9BidValue(A9Bid<Map<String, List<String>>> a9Bid);

  A9Bid getA9BidValue(String placementId);
}
