/*
 * Dagger factory for the view cache. create wraps providers for the Context, the remote-config
 * initializer and BlendAdUtils. get resolves each one and passes them to newInstance, which calls
 * the package-private injected constructor.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlendAdsViewCacheImpl_Factory implements Factory<BlendAdsViewCacheImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

  private final Provider<BlendAdUtils> prefUtilsProvider;

  public BlendAdsViewCacheImpl_Factory(
      Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider) {
    this.contextProvider = contextProvider;
    this.configInitializerProvider = configInitializerProvider;
    this.prefUtilsProvider = prefUtilsProvider;
  }

  @Override
  public BlendAdsViewCacheImpl get() {
    // Each call builds a new instance. The class's Singleton annotation is applied by the
    // component that uses this factory, not here.
    return newInstance(contextProvider.get(), configInitializerProvider.get(), prefUtilsProvider.get());
  }

  public static BlendAdsViewCacheImpl_Factory create(
      Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider) {
    return new BlendAdsViewCacheImpl_Factory(contextProvider, configInitializerProvider, prefUtilsProvider);
  }

  /**
   * Exists so code outside the package can reach the package-private constructor with dependencies
   * it has already resolved.
   */
  public static BlendAdsViewCacheImpl newInstance(Context context,
      InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils) {
    return new BlendAdsViewCacheImpl(context, configInitializer, prefUtils);
  }
}
