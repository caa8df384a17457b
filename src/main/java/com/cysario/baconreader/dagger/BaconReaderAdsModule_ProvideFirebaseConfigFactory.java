/*
 * Factory for the InitFirebaseRemoteConfig binding. Each get() first fetches a
 * MyFirebaseRemoteConfig from its provider. It then passes that config through the module, which
 * also registers it with ContentMapper, and returns the result after a non-null check.
 */
package com.cysario.baconreader.dagger;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.cysario.baconreader.firebase.MyFirebaseRemoteConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BaconReaderAdsModule_ProvideFirebaseConfigFactory implements Factory<InitFirebaseRemoteConfig> {
  private final BaconReaderAdsModule module;

  /**
   * Supplies the concrete config that the module hands out as InitFirebaseRemoteConfig.
   */
  private final Provider<MyFirebaseRemoteConfig> remoteConfigProvider;

  public BaconReaderAdsModule_ProvideFirebaseConfigFactory(BaconReaderAdsModule module,
      Provider<MyFirebaseRemoteConfig> remoteConfigProvider) {
    this.module = module;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  @Override
  public InitFirebaseRemoteConfig get() {
    // The provider is asked on every get(), and the module's ContentMapper registration runs again
    // each time.
    return provideFirebaseConfig(module, remoteConfigProvider.get());
  }

  public static BaconReaderAdsModule_ProvideFirebaseConfigFactory create(BaconReaderAdsModule module,
      Provider<MyFirebaseRemoteConfig> remoteConfigProvider) {
    return new BaconReaderAdsModule_ProvideFirebaseConfigFactory(module, remoteConfigProvider);
  }

  public static InitFirebaseRemoteConfig provideFirebaseConfig(BaconReaderAdsModule instance,
      MyFirebaseRemoteConfig remoteConfig) {
    // A null from the module throws a NullPointerException with the given message, not passing
    // null on.
    return Preconditions.checkNotNull(instance.provideFirebaseConfig(remoteConfig), "Cannot return null from a non-@Nullable @Provides method");
  }
}
