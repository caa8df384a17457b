/*
 * Dagger members injector that fills the package-private initFirebaseAnalytics field of an already
 * constructed MyFirebaseRemoteConfig. injectMembers fetches a value from the provider on each
 * call. The static injectInitFirebaseAnalytics takes the value directly and is the path the
 * factory uses.
 */
package com.cysario.baconreader.firebase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFirebaseRemoteConfig_MembersInjector implements MembersInjector<MyFirebaseRemoteConfig> {
  private final Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider;

  public MyFirebaseRemoteConfig_MembersInjector(
      Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider) {
    this.initFirebaseAnalyticsProvider = initFirebaseAnalyticsProvider;
  }

  public static MembersInjector<MyFirebaseRemoteConfig> create(
      Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider) {
    return new MyFirebaseRemoteConfig_MembersInjector(initFirebaseAnalyticsProvider);
  }

  @Override
  public void injectMembers(MyFirebaseRemoteConfig instance) {
    injectInitFirebaseAnalytics(instance, initFirebaseAnalyticsProvider.get());
  }

  public static void injectInitFirebaseAnalytics(MyFirebaseRemoteConfig instance,
      InitFirebaseAnalytics initFirebaseAnalytics) {
    instance.initFirebaseAnalytics = initFirebaseAnalytics;
  }
}
