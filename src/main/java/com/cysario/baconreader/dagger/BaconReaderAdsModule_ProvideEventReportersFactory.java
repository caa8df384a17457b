/*
 * Factory for the AdEventReporter binding. get() calls the module's provideEventReporters and
 * rejects a null result with a NullPointerException.
 */
package com.cysario.baconreader.dagger;

import com.inmobi.blend.ads.utils.AdEventReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BaconReaderAdsModule_ProvideEventReportersFactory implements Factory<AdEventReporter> {
  private final BaconReaderAdsModule module;

  public BaconReaderAdsModule_ProvideEventReportersFactory(BaconReaderAdsModule module) {
    this.module = module;
  }

  @Override
  public AdEventReporter get() {
    // Each call goes back to the module, which builds a new reporter lambda. Any caching comes
    // from the scope wrapping this factory.
    return provideEventReporters(module);
  }

  public static BaconReaderAdsModule_ProvideEventReportersFactory create(BaconReaderAdsModule module) {
    return new BaconReaderAdsModule_ProvideEventReportersFactory(module);
  }

  public static AdEventReporter provideEventReporters(BaconReaderAdsModule instance) {
    return Preconditions.checkNotNull(instance.provideEventReporters(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
