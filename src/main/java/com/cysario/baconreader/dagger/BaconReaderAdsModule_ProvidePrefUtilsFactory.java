/*
 * Factory for the BlendAdUtils binding. get() takes a Context from its provider and passes it to
 * the module's providePrefUtils. It then checks that the returned utils object is not null.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import com.inmobi.blend.ads.utils.BlendAdUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BaconReaderAdsModule_ProvidePrefUtilsFactory implements Factory<BlendAdUtils> {
  private final BaconReaderAdsModule module;

  /**
   * Resolved anew on each get(), so the Context comes from whatever that provider returns at the
   * time.
   */
  private final Provider<Context> contextProvider;

  public BaconReaderAdsModule_ProvidePrefUtilsFactory(BaconReaderAdsModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BlendAdUtils get() {
    // The module ignores this Context, but it is still fetched because providePrefUtils declares
    // it.
    return providePrefUtils(module, contextProvider.get());
  }

  public static BaconReaderAdsModule_ProvidePrefUtilsFactory create(BaconReaderAdsModule module,
      Provider<Context> contextProvider) {
    return new BaconReaderAdsModule_ProvidePrefUtilsFactory(module, contextProvider);
  }

  public static BlendAdUtils providePrefUtils(BaconReaderAdsModule instance, Context context) {
    // Throws a NullPointerException with the message shown if the module returns null.
    return Preconditions.checkNotNull(instance.providePrefUtils(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
