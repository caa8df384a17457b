/*
 * Sets BaseFrontPage's two injected fields, the ad view cache and the dispatching injector, from
 * providers. injectMembers pulls one value from each provider per call, and the static inject
 * methods assign values directly.
 */
package com.cysario.baconreader;

import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class BaseFrontPage_MembersInjector implements MembersInjector<BaseFrontPage> {
  private final Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider;

  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  public BaseFrontPage_MembersInjector(
      Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider,
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    this.blendAdsCacheProvider = blendAdsCacheProvider;
    this.androidInjectorProvider = androidInjectorProvider;
  }

  public static MembersInjector<BaseFrontPage> create(
      Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider,
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    return new BaseFrontPage_MembersInjector(blendAdsCacheProvider, androidInjectorProvider);
  }

  @Override
  public void injectMembers(BaseFrontPage instance) {
    // Each call gets fresh values from the providers, the cache first and then the injector.
    injectBlendAdsCache(instance, blendAdsCacheProvider.get());
    injectAndroidInjector(instance, androidInjectorProvider.get());
  }

  public static void injectBlendAdsCache(BaseFrontPage instance,
      BlendAdsViewCacheImpl blendAdsCache) {
    // BaseFrontPage's onCreate calls buildCache on this field right after injection, so the
    // provider must not yield null when ads are shown.
    instance.blendAdsCache = blendAdsCache;
  }

  public static void injectAndroidInjector(BaseFrontPage instance,
      DispatchingAndroidInjector<Object> androidInjector) {
    instance.androidInjector = androidInjector;
  }
}
