/*
 * Dagger factory for MyFirebaseRemoteConfig. get builds the instance with the no-argument
 * constructor, which already starts the remote fetch, and only then injects the
 * InitFirebaseAnalytics field through the members injector. Calling newInstance alone skips that
 * field injection.
 */
package com.cysario.baconreader.firebase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyFirebaseRemoteConfig_Factory implements Factory<MyFirebaseRemoteConfig> {
  private final Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider;

  public MyFirebaseRemoteConfig_Factory(
      Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider) {
    this.initFirebaseAnalyticsProvider = initFirebaseAnalyticsProvider;
  }

  @Override
  public MyFirebaseRemoteConfig get() {
    MyFirebaseRemoteConfig instance = newInstance();
    MyFirebaseRemoteConfig_MembersInjector.injectInitFirebaseAnalytics(
        instance, initFirebaseAnalyticsProvider.get());
    return instance;
  }

  public static MyFirebaseRemoteConfig_Factory create(
      Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider) {
    return new MyFirebaseRemoteConfig_Factory(initFirebaseAnalyticsProvider);
  }

  public static MyFirebaseRemoteConfig newInstance() {
    return new MyFirebaseRemoteConfig();
  }
}
