/*
 * Factory for the Context binding. get() asks the module for its Context and throws a
 * NullPointerException with the given message if the module returns null.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BaconReaderAdsModule_ProvideContextFactory implements Factory<Context> {
  private final BaconReaderAdsModule module;

  public BaconReaderAdsModule_ProvideContextFactory(BaconReaderAdsModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // Delegates to the static method below, so direct calls and factory calls run the same null
    // check.
    return provideContext(module);
  }

  public static BaconReaderAdsModule_ProvideContextFactory create(BaconReaderAdsModule module) {
    return new BaconReaderAdsModule_ProvideContextFactory(module);
  }

  public static Context provideContext(BaconReaderAdsModule instance) {
    return Preconditions.checkNotNull(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
