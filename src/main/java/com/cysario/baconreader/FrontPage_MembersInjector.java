/*
 * Injects a FrontPage instance by taking one value from each of two stored providers and passing
 * it to the matching static setter of BaseFrontPage_MembersInjector. The providers are fixed when
 * the injector is built, either through the constructor or through create. They are queried again
 * on every injectMembers call.
 */
package com.cysario.baconreader;

import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class FrontPage_MembersInjector implements MembersInjector<FrontPage> {
  private final Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider;

  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  public FrontPage_MembersInjector(
      Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider,
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    this.blendAdsCacheProvider = blendAdsCacheProvider;
    this.androidInjectorProvider = androidInjectorProvider;
  }

  public static MembersInjector<FrontPage> create(
      Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider,
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    return new FrontPage_MembersInjector(blendAdsCacheProvider, androidInjectorProvider);
  }

  @Override
  public void injectMembers(FrontPage instance) {
    // Each injection calls get() afresh, so a provider that builds new objects gives every
    // FrontPage its own ads cache and injector.
    BaseFrontPage_MembersInjector.injectBlendAdsCache(instance, blendAdsCacheProvider.get());
    BaseFrontPage_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
  }
}
