/*
 * Dagger factory for GoogleAdsSdk: get asks the context provider for a context on every call and
 * passes it to newInstance, which calls the package-private constructor.
 */
package com.inmobi.blend.ads.sdk;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GoogleAdsSdk_Factory implements Factory<GoogleAdsSdk> {
  private final Provider<Context> contextProvider;

  public GoogleAdsSdk_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GoogleAdsSdk get() {
    // This factory does not cache, so each get builds a new instance.
    return newInstance(contextProvider.get());
  }

  public static GoogleAdsSdk_Factory create(Provider<Context> contextProvider) {
    return new GoogleAdsSdk_Factory(contextProvider);
  }

  public static GoogleAdsSdk newInstance(Context context) {
    return new GoogleAdsSdk(context);
  }
}
