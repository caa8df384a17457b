/*
 * Supplies a VungleManager to Dagger. Each get() pulls a Context, a remote-config initializer,
 * preference utils and an EventLog from its providers and hands them to
 * BaconReaderAdsModule.provideVungleManager. The static create() builds the factory for the
 * component. The static provideVungleManager lets callers run the module method directly with
 * arguments they already hold, and it rejects a null result.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.vungle.VungleManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BaconReaderAdsModule_ProvideVungleManagerFactory implements Factory<VungleManager> {
  private final BaconReaderAdsModule module;

  private final Provider<Context> contextProvider;

  private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

  private final Provider<BlendAdUtils> prefUtilsProvider;

  private final Provider<EventLog> eventLogProvider;

  public BaconReaderAdsModule_ProvideVungleManagerFactory(BaconReaderAdsModule module,
      Provider<Context> contextProvider, Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider, Provider<EventLog> eventLogProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configInitializerProvider = configInitializerProvider;
    this.prefUtilsProvider = prefUtilsProvider;
    this.eventLogProvider = eventLogProvider;
  }

  @Override
  public VungleManager get() {
    // Every call asks each provider again, and this factory caches nothing. Whether instances are
    // shared depends on how those providers are scoped; the component wraps this factory in
    // DoubleCheck.
    return provideVungleManager(module, contextProvider.get(), configInitializerProvider.get(), prefUtilsProvider.get(), eventLogProvider.get());
  }

  public static BaconReaderAdsModule_ProvideVungleManagerFactory create(BaconReaderAdsModule module,
      Provider<Context> contextProvider, Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdUtils> prefUtilsProvider, Provider<EventLog> eventLogProvider) {
    return new BaconReaderAdsModule_ProvideVungleManagerFactory(module, contextProvider, configInitializerProvider, prefUtilsProvider, eventLogProvider);
  }

  public static VungleManager provideVungleManager(BaconReaderAdsModule instance,
      Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils,
      EventLog eventLog) {
    // The binding is not marked @Nullable, so a null return from the module method throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideVungleManager(context, configInitializer, prefUtils, eventLog), "Cannot return null from a non-@Nullable @Provides method");
  }
}
