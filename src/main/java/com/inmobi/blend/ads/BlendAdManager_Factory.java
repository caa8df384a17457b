/*
 * Dagger factory that builds BlendAdManager from six providers. get pulls a fresh value from each
 * provider on every call and passes them in constructor order. create only wraps the providers,
 * and newInstance calls the constructor directly. The factory itself makes a new manager on each
 * get, so keeping a single instance is left to whatever wraps it.
 */
package com.inmobi.blend.ads;

import android.content.Context;

import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.utils.BlendAdUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlendAdManager_Factory implements Factory<BlendAdManager> {
  private final Provider<Context> contextProvider;

  private final Provider<InitFirebaseRemoteConfig> initFirebaseRemoteConfigProvider;

  private final Provider<BlendAdManager.CustomTargetingListener> targetingListenerProvider;

  private final Provider<A9CacheManager> a9CacheProvider;

  private final Provider<BlendAdUtils> adUtilsProvider;

  private final Provider<BellalinManager> bellalinManagerProvider;

  public BlendAdManager_Factory(Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> initFirebaseRemoteConfigProvider,
      Provider<BlendAdManager.CustomTargetingListener> targetingListenerProvider,
      Provider<A9CacheManager> a9CacheProvider, Provider<BlendAdUtils> adUtilsProvider,
      Provider<BellalinManager> bellalinManagerProvider) {
    this.contextProvider = contextProvider;
    this.initFirebaseRemoteConfigProvider = initFirebaseRemoteConfigProvider;
    this.targetingListenerProvider = targetingListenerProvider;
    this.a9CacheProvider = a9CacheProvider;
    this.adUtilsProvider = adUtilsProvider;
    this.bellalinManagerProvider = bellalinManagerProvider;
  }

  @Override
  public BlendAdManager get() {
    // The argument order must match the constructor: context, remote config, listener, A9 cache,
    // utils, bellalin. The A9 provider must yield an A9CacheManagerImpl because the constructor
    // casts to it.
    return newInstance(contextProvider.get(), initFirebaseRemoteConfigProvider.get(), targetingListenerProvider.get(), a9CacheProvider.get(), adUtilsProvider.get(), bellalinManagerProvider.get());
  }

  public static BlendAdManager_Factory create(Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> initFirebaseRemoteConfigProvider,
      Provider<BlendAdManager.CustomTargetingListener> targetingListenerProvider,
      Provider<A9CacheManager> a9CacheProvider, Provider<BlendAdUtils> adUtilsProvider,
      Provider<BellalinManager> bellalinManagerProvider) {
    return new BlendAdManager_Factory(contextProvider, initFirebaseRemoteConfigProvider, targetingListenerProvider, a9CacheProvider, adUtilsProvider, bellalinManagerProvider);
  }

  /**
   * Sitting in the same package lets this method reach BlendAdManager's package-private
   * constructor.
   */
  public static BlendAdManager newInstance(Context context,
      InitFirebaseRemoteConfig prodRemoteConfig,
      BlendAdManager.CustomTargetingListener targetingListener, A9CacheManager a9Cache,
      BlendAdUtils adUtils, BellalinManager bellalinManager) {
    return new BlendAdManager(context, prodRemoteConfig, targetingListener, a9Cache, adUtils, bellalinManager);
  }
}
