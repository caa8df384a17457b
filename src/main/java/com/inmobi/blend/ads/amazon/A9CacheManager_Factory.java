/*
 * Dagger factory that builds A9CacheManager objects from three providers: the remote-config
 * initializer, BlendAdUtils and EventLog. create wraps the providers in a factory. get resolves
 * one value from each provider and passes them to newInstance, which calls the constructor
 * directly.
 */
package com.inmobi.blend.ads.amazon;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class A9CacheManager_Factory implements Factory<A9CacheManager> {
  private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

  private final Provider<BlendAdUtils> prefUtilsProvider;

  private final Provider<EventLog> eventLogProvider;

  public A9CacheManager_Factory(
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider,
      Provider<EventLog> eventLogProvider) {
    this.configInitializerProvider = configInitializerProvider;
    this.prefUtilsProvider = prefUtilsProvider;
    this.eventLogProvider = eventLogProvider;
  }

  @Override
  public A9CacheManager get() {
    // Each call resolves the providers again and builds a new A9CacheManager, because this factory
    // keeps no instance between calls.
    return newInstance(configInitializerProvider.get(), prefUtilsProvider.get(), eventLogProvider.get());
  }

  public static A9CacheManager_Factory create(
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider,
      Provider<EventLog> eventLogProvider) {
    return new A9CacheManager_Factory(configInitializerProvider, prefUtilsProvider, eventLogProvider);
  }

  /**
   * Builds the object from dependencies that are already resolved, without going through any
   * provider.
   */
  public static A9CacheManager newInstance(InitFirebaseRemoteConfig configInitializer,
      BlendAdUtils prefUtils, EventLog eventLog) {
    return new A9CacheManager(configInitializer, prefUtils, eventLog);
  }
}
