/*
 * Dagger factory for InitFirebaseAnalytics. Each call to get pulls a Context from the provider and
 * passes it to newInstance, which runs the constructor directly; create only wraps the provider.
 */
package com.cysario.baconreader.firebase;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InitFirebaseAnalytics_Factory implements Factory<InitFirebaseAnalytics> {
  private final Provider<Context> contextProvider;

  public InitFirebaseAnalytics_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InitFirebaseAnalytics get() {
    return newInstance(contextProvider.get());
  }

  public static InitFirebaseAnalytics_Factory create(Provider<Context> contextProvider) {
    return new InitFirebaseAnalytics_Factory(contextProvider);
  }

  public static InitFirebaseAnalytics newInstance(Context context) {
    return new InitFirebaseAnalytics(context);
  }
}
