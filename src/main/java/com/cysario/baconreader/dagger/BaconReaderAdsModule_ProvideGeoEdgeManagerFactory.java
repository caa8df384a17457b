/*
 * Dagger factory for the GeoEdgeManager binding of BaconReaderAdsModule: create stores the module
 * and the context provider, and get() asks the provider for a context each time and passes it to
 * the module's provideGeoEdgeManager.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import com.inmobi.blend.ads.geoedge.GeoEdgeManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies a new GeoEdgeManager from the module on every get(); the component wraps this factory in
 * DoubleCheck when it needs a single shared instance.
 */
public final class BaconReaderAdsModule_ProvideGeoEdgeManagerFactory implements Factory<GeoEdgeManager> {
  /**
   * The module instance whose provideGeoEdgeManager does the building.
   */
  private final BaconReaderAdsModule module;

  private final Provider<Context> contextProvider;

  public BaconReaderAdsModule_ProvideGeoEdgeManagerFactory(BaconReaderAdsModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public GeoEdgeManager get() {
    return provideGeoEdgeManager(module, contextProvider.get());
  }

  public static BaconReaderAdsModule_ProvideGeoEdgeManagerFactory create(
      BaconReaderAdsModule module, Provider<Context> contextProvider) {
    return new BaconReaderAdsModule_ProvideGeoEdgeManagerFactory(module, contextProvider);
  }

  public static GeoEdgeManager provideGeoEdgeManager(BaconReaderAdsModule instance,
      Context context) {
    // A null from the module is turned into a NullPointerException carrying this message, so the
    // failure shows at the binding.
    return Preconditions.checkNotNull(instance.provideGeoEdgeManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
