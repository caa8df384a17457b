/*
 * Singleton that reads the in-feed ads config from remote config and groups the placement keys by
 * ads type into four lists. Each list feeds one BlendAdsCacheFactoryImpl. getAdView resolves a
 * placement's type, preferring the configured type over the caller's, and routes the request to
 * the matching factory. pause and destroy fan out to all four factories. It also holds UI flags
 * and the in-feed positions that the config supplies.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BlendAdsViewCacheImpl implements BlendAdsViewCache {

  private static final String TAG = "BlendAdsViewCacheImpl";
  private final List<String> smartBannerModels = new ArrayList<>();
  private final List<String> bannerModels = new ArrayList<>();
  private final List<String> mrecModels = new ArrayList<>();
  private final List<String> fullsceenModels = new ArrayList<>();
  private final BlendAdsCacheFactoryImpl sBannerAdsCacheFactory;
  private final BlendAdsCacheFactoryImpl bannerAdsCacheFactory;
  private final BlendAdsCacheFactoryImpl mrecAdsCacheFactory;
  private final BlendAdsCacheFactoryImpl fullscreenCacheFactory;
  /**
   * These defaults stay in place when the config is missing or fails to parse to an object, so
   * lookups then find nothing and fall back to the caller's type.
   */
  private Map<String, InFeedAdsModel> inFeedAdsMap = new HashMap<>();
  private List<Integer> infeedAdPositions = new ArrayList<>();
  private int appTheme = 1;
  private boolean isLeftHanded = false;
  private boolean isVotingAreaShown = true;

  @Inject
  BlendAdsViewCacheImpl(
      Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils) {
    // The config JSON is parsed once, at construction. A later remote-config change is not seen by
    // this instance.
    String adsData =
        configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String.class);
    AdsConfigModel adsConfigModel =
        GsonUtils.getInstance().getGson().fromJson(adsData, AdsConfigModel.class);
    if (adsConfigModel != null) {
      inFeedAdsMap = adsConfigModel.getInfeed_ads();
      infeedAdPositions = adsConfigModel.getPositionIds();
    }
    if (adsConfigModel != null) {
      for (String key : adsConfigModel.getInfeed_ads().keySet()) {
        if (key != null && inFeedAdsMap.containsKey(key)) {
          InFeedAdsModel model = inFeedAdsMap.get(key);
          if (model != null) {
            // Types that match no case are dropped, so those placements join no rotation. A null
            // ads type would throw NullPointerException from the string switch.
            switch (model.getAds_type()) {
              case "fullscreen":
                fullsceenModels.add(key);
                break;
              case "medium":
                mrecModels.add(key);
                break;
              case "small":
                bannerModels.add(key);
                break;
              case "smart":
                smartBannerModels.add(key);
                break;
              default:
                break;
            }
          }
        }
      }
    }
    // The factories share the lists built above. A list stays empty when the config has no keys of
    // that type, and the first refill of that factory would then fail on the modulo.
    sBannerAdsCacheFactory =
        new BlendAdsCacheFactoryImpl(
            context,
            "smart",
            smartBannerModels,
            prefUtils);
    bannerAdsCacheFactory =
        new BlendAdsCacheFactoryImpl(
            context, "small", bannerModels, prefUtils);
    mrecAdsCacheFactory =
        new BlendAdsCacheFactoryImpl(
            context,
            "medium",
            mrecModels,
            prefUtils);
    fullscreenCacheFactory =
        new BlendAdsCacheFactoryImpl(
            context,
            "fullscreen",
            fullsceenModels,
            prefUtils);
  }

  /**
   * Preloads the smart, small and medium slots with fixed placement names. Fullscreen gets no
   * preload, so its first request loads on demand.
   */
  @Override
  public void buildCache() {
    sBannerAdsCacheFactory.loadCachedAd("home_sticky_banner");
    bannerAdsCacheFactory.loadCachedAd("list_view_infeed_1");
    mrecAdsCacheFactory.loadCachedAd("card_view_infeed_1");
  }

  @Override
  public BlendNativeBannerAdViewInternal getAdView(String placementName, String adType) {
    // Keys are looked up in lower case, so config keys must be lower case to match. A null
    // placementName throws NullPointerException.
    InFeedAdsModel inFeedAdsModel = inFeedAdsMap.get(placementName.toLowerCase());
    String dynamicAdType = null;
    if (inFeedAdsModel == null) {
      dynamicAdType = adType;
    }else {
      dynamicAdType = inFeedAdsModel.getAds_type();
    }

    if ("medium".equals(dynamicAdType)) {
      // The caller's adType is set here, not the resolved one. For example, a placement configured
      // as medium that is requested with "small" is served by the mrec factory, and the next view
      // preloaded there is created as "small".
      mrecAdsCacheFactory.setAdType(adType);
      return mrecAdsCacheFactory.getAdView(placementName);
    } else if ("fullscreen".equals(dynamicAdType)) {
      fullscreenCacheFactory.setAdType(adType);
      return fullscreenCacheFactory.getAdView(placementName);
    } else if ("smart".equals(dynamicAdType)) {
      return sBannerAdsCacheFactory.getAdView(placementName);
    } else {
      return bannerAdsCacheFactory.getAdView(placementName);
    }
  }

  @Override
  public void pause() {
    sBannerAdsCacheFactory.pause();
    bannerAdsCacheFactory.pause();
    mrecAdsCacheFactory.pause();
    fullscreenCacheFactory.pause();
  }

  @Override
  public void destroy() {
    sBannerAdsCacheFactory.destroy();
    bannerAdsCacheFactory.destroy();
    mrecAdsCacheFactory.destroy();
    fullscreenCacheFactory.destroy();
  }

  /**
   * Returns the last placement in the list, and throws IndexOutOfBoundsException if that list is
   * empty.
   */
  private String getFallbacSmartBannerPlacement() {
    return smartBannerModels.get(smartBannerModels.size() - 1);
  }

  private String getFallbackBannerPlacement() {
    return bannerModels.get(bannerModels.size() - 1);
  }

  private String getFallbackMrecPlacement() {
    return mrecModels.get(mrecModels.size() - 1);
  }

  private String getFallbackFullscreenPlacement() {
    return fullsceenModels.get(fullsceenModels.size() - 1);
  }

  /**
   * Returns null for an unrecognised type. A null adType throws NullPointerException on the first
   * equals.
   */
  public String getFallbackPlacement(String adType) {
    if (adType.equals("smart")) {
      return getFallbacSmartBannerPlacement();
    } else if (adType.equals("small")) {
      return getFallbackBannerPlacement();
    } else if (adType.equals("medium")) {
      return getFallbackMrecPlacement();
    } else if (adType.equals("fullscreen")) {
      return getFallbackFullscreenPlacement();
    }
    return null;
  }

  /**
   * @return the infeedAdPositions
   */
  public List<Integer> getInfeedAdPositions() {
    // Returns the field itself, so changes made by callers are visible here.
    return infeedAdPositions;
  }

  /**
   * The theme, handedness and voting flags are only stored here. Nothing in this class reads them
   * when choosing or building views.
   */
  public void setAppTheme(int i) {
    appTheme = i;
  }

  public int getAppTheme() {
    return appTheme;
  }

  public void setLeftHandView(boolean b) {
    this.isLeftHanded = b;
  }

  public boolean getLeftHandView() {
    return isLeftHanded;
  }

  public void setVotingAreaShow(boolean b) {
    this.isVotingAreaShown = b;
  }

  public boolean getVotingAreaShow() {
    return isVotingAreaShown;
  }
}
