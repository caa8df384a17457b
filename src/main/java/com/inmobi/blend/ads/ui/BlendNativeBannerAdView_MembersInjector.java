/*
 * Dagger members injector that fills the only injected field of BlendNativeBannerAdView, its view
 * cache. Each injectMembers call asks the provider again and passes the result to the static
 * setter.
 */
package com.inmobi.blend.ads.ui;

import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BlendNativeBannerAdView_MembersInjector implements MembersInjector<BlendNativeBannerAdView> {
  private final Provider<BlendAdsViewCacheImpl> adsViewCacheProvider;

  public BlendNativeBannerAdView_MembersInjector(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider) {
    this.adsViewCacheProvider = adsViewCacheProvider;
  }

  public static MembersInjector<BlendNativeBannerAdView> create(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider) {
    return new BlendNativeBannerAdView_MembersInjector(adsViewCacheProvider);
  }

  @Override
  public void injectMembers(BlendNativeBannerAdView instance) {
    injectAdsViewCache(instance, adsViewCacheProvider.get());
  }

  public static void injectAdsViewCache(BlendNativeBannerAdView instance,
      BlendAdsViewCacheImpl adsViewCache) {
    // Writes the package-private field directly, which works only because this class shares the
    // view's package.
    instance.adsViewCache = adsViewCache;
  }
}
