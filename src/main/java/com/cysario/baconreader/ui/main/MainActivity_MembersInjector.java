/*
 * Dagger member injector for MainActivity. It holds providers for the ads view cache and the
 * Android injector. On injectMembers it takes one value from each provider and passes it to the
 * static injectors of BaseFrontPage_MembersInjector for the given activity.
 */
package com.cysario.baconreader.ui.main;

import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.cysario.baconreader.BaseFrontPage_MembersInjector;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider;

  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  public MainActivity_MembersInjector(Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider,
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    this.blendAdsCacheProvider = blendAdsCacheProvider;
    this.androidInjectorProvider = androidInjectorProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<BlendAdsViewCacheImpl> blendAdsCacheProvider,
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    return new MainActivity_MembersInjector(blendAdsCacheProvider, androidInjectorProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each injectMembers call asks the providers again, so whether instances are shared depends on
    // how those providers are scoped.
    BaseFrontPage_MembersInjector.injectBlendAdsCache(instance, blendAdsCacheProvider.get());
    BaseFrontPage_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
  }
}
