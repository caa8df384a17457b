/*
 * Factory for the CustomTargetingListener binding. get() asks the module for its listener and
 * throws a NullPointerException if none is returned. The module creates a new lambda on each call.
 */
package com.cysario.baconreader.dagger;

import com.inmobi.blend.ads.BlendAdManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BaconReaderAdsModule_ProvideTargetListenerFactory implements Factory<BlendAdManager.CustomTargetingListener> {
  private final BaconReaderAdsModule module;

  public BaconReaderAdsModule_ProvideTargetListenerFactory(BaconReaderAdsModule module) {
    this.module = module;
  }

  @Override
  public BlendAdManager.CustomTargetingListener get() {
    // Delegates to the static method, keeping one code path for the null check.
    return provideTargetListener(module);
  }

  public static BaconReaderAdsModule_ProvideTargetListenerFactory create(BaconReaderAdsModule module) {
    return new BaconReaderAdsModule_ProvideTargetListenerFactory(module);
  }

  public static BlendAdManager.CustomTargetingListener provideTargetListener(BaconReaderAdsModule instance) {
    // The message names the rule being enforced: this provider method is not marked nullable.
    return Preconditions.checkNotNull(instance.provideTargetListener(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
