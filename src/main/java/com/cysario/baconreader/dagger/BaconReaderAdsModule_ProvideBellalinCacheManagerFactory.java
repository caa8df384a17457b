/*
 * Dagger factory for the BellalinManager binding of BaconReaderAdsModule. The component builds it
 * through create with the module and one Provider per dependency. Each get() pulls the context,
 * the remote-config initializer, BlendAdUtils and EventLog from those providers and hands them to
 * the module's provideBellalinCacheManager.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies a new BellalinManager from the module on every get(); the component wraps this factory
 * in DoubleCheck when it needs a single shared instance.
 */
public final class BaconReaderAdsModule_ProvideBellalinCacheManagerFactory implements Factory<BellalinManager> {
  private final BaconReaderAdsModule module;

  /**
   * These are providers rather than values, so each dependency is resolved at get() time with
   * whatever scope the component gave it.
   */
  private final Provider<Context> contextProvider;

  private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

  private final Provider<BlendAdUtils> prefUtilsProvider;

  private final Provider<EventLog> eventLogProvider;

  public BaconReaderAdsModule_ProvideBellalinCacheManagerFactory(BaconReaderAdsModule module,
      Provider<Context> contextProvider, Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider, Provider<EventLog> eventLogProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configInitializerProvider = configInitializerProvider;
    this.prefUtilsProvider = prefUtilsProvider;
    this.eventLogProvider = eventLogProvider;
  }

  @Override
  public BellalinManager get() {
    // Every call asks each of the four providers again, in argument order, before calling the
    // module.
    return provideBellalinCacheManager(module, contextProvider.get(), configInitializerProvider.get(), prefUtilsProvider.get(), eventLogProvider.get());
  }

  public static BaconReaderAdsModule_ProvideBellalinCacheManagerFactory create(
      BaconReaderAdsModule module, Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider, Provider<EventLog> eventLogProvider) {
    return new BaconReaderAdsModule_ProvideBellalinCacheManagerFactory(module, contextProvider, configInitializerProvider, prefUtilsProvider, eventLogProvider);
  }

  /**
   * Static, so the component can call the module directly with values it already holds and skip
   * the factory object.
   */
  public static BellalinManager provideBellalinCacheManager(BaconReaderAdsModule instance,
      Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils,
      EventLog eventLog) {
    // A null from the module becomes a NullPointerException with this message here, at the
    // binding, instead of at a later use.
    return Preconditions.checkNotNull(instance.provideBellalinCacheManager(context, configInitializer, prefUtils, eventLog), "Cannot return null from a non-@Nullable @Provides method");
  }
}
