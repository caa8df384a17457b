/*
 * Builds BlendAdsSdk for dependency injection. The constructor and create() only store six
 * providers. Each get() asks every provider once, in parameter order, and passes the values to
 * newInstance, which calls the BlendAdsSdk constructor directly. newInstance also serves callers
 * that already hold the six dependencies.
 */
package com.inmobi.blend.ads;

import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.geoedge.GeoEdgeManager;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.vungle.VungleManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory: each get() builds a new BlendAdsSdk from the current provider values;
 * single-instance scoping is applied by the component, not here.
 */
public final class BlendAdsSdk_Factory implements Factory<BlendAdsSdk> {
  private final Provider<GoogleAdsSdk> googleAdsSdkProvider;

  private final Provider<BlendAdUtils> adUtilsProvider;

  private final Provider<A9CacheManager> a9CacheManagerProvider;

  private final Provider<BellalinManager> bellalinManagerProvider;

  private final Provider<VungleManager> vungleManagerProvider;

  private final Provider<GeoEdgeManager> geoEdgeManagerProvider;

  /**
   * The providers are only stored here; none of them is called until get().
   */
  public BlendAdsSdk_Factory(Provider<GoogleAdsSdk> googleAdsSdkProvider,
      Provider<BlendAdUtils> adUtilsProvider, Provider<A9CacheManager> a9CacheManagerProvider,
      Provider<BellalinManager> bellalinManagerProvider,
      Provider<VungleManager> vungleManagerProvider,
      Provider<GeoEdgeManager> geoEdgeManagerProvider) {
    this.googleAdsSdkProvider = googleAdsSdkProvider;
    this.adUtilsProvider = adUtilsProvider;
    this.a9CacheManagerProvider = a9CacheManagerProvider;
    this.bellalinManagerProvider = bellalinManagerProvider;
    this.vungleManagerProvider = vungleManagerProvider;
    this.geoEdgeManagerProvider = geoEdgeManagerProvider;
  }

  @Override
  public BlendAdsSdk get() {
    // Whether these six values are new objects or shared ones depends on each provider's scope;
    // this class only reads them.
    return newInstance(googleAdsSdkProvider.get(), adUtilsProvider.get(), a9CacheManagerProvider.get(), bellalinManagerProvider.get(), vungleManagerProvider.get(), geoEdgeManagerProvider.get());
  }

  /**
   * Static twin of the constructor that takes the same six providers in the same order.
   */
  public static BlendAdsSdk_Factory create(Provider<GoogleAdsSdk> googleAdsSdkProvider,
      Provider<BlendAdUtils> adUtilsProvider, Provider<A9CacheManager> a9CacheManagerProvider,
      Provider<BellalinManager> bellalinManagerProvider,
      Provider<VungleManager> vungleManagerProvider,
      Provider<GeoEdgeManager> geoEdgeManagerProvider) {
    return new BlendAdsSdk_Factory(googleAdsSdkProvider, adUtilsProvider, a9CacheManagerProvider, bellalinManagerProvider, vungleManagerProvider, geoEdgeManagerProvider);
  }

  /**
   * Takes finished dependencies, not providers, so no provider is consulted here.
   */
  public static BlendAdsSdk newInstance(GoogleAdsSdk googleAdsSdk, BlendAdUtils adUtils,
      A9CacheManager a9CacheManager, BellalinManager bellalinManager, VungleManager vungleManager,
      GeoEdgeManager geoEdgeManager) {
    return new BlendAdsSdk(googleAdsSdk, adUtils, a9CacheManager, bellalinManager, vungleManager, geoEdgeManager);
  }
}
