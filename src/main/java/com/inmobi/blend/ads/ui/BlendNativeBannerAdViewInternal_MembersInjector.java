/*
 * Dagger members injector that fills six package-visible fields of
 * BlendNativeBannerAdViewInternal: the view cache, ad utilities, ad manager, remote-config reader,
 * custom targeting listener and event log. injectMembers calls get on each provider in that order
 * and hands each result to a static setter. The static setters let a component assign one field
 * directly without building an injector. They write the fields from this package, so those fields
 * cannot be private.
 */
package com.inmobi.blend.ads.ui;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BlendNativeBannerAdViewInternal_MembersInjector implements MembersInjector<BlendNativeBannerAdViewInternal> {
  /**
   * Providers are kept unresolved; each injectMembers call asks them again, so an unscoped binding
   * yields a new object for every injected view.
   */
  private final Provider<BlendAdsViewCacheImpl> adsViewCacheProvider;

  private final Provider<BlendAdUtils> blendAdUtilsProvider;

  private final Provider<BlendAdManager> blendAdManagerProvider;

  private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

  private final Provider<BlendAdManager.CustomTargetingListener> customTargetingListenerProvider;

  private final Provider<EventLog> eventLogProvider;

  public BlendNativeBannerAdViewInternal_MembersInjector(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider,
      Provider<BlendAdUtils> blendAdUtilsProvider,
      Provider<BlendAdManager> blendAdManagerProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdManager.CustomTargetingListener> customTargetingListenerProvider,
      Provider<EventLog> eventLogProvider) {
    this.adsViewCacheProvider = adsViewCacheProvider;
    this.blendAdUtilsProvider = blendAdUtilsProvider;
    this.blendAdManagerProvider = blendAdManagerProvider;
    this.configInitializerProvider = configInitializerProvider;
    this.customTargetingListenerProvider = customTargetingListenerProvider;
    this.eventLogProvider = eventLogProvider;
  }

  /**
   * Mirrors the constructor and returns the injector through the MembersInjector interface.
   */
  public static MembersInjector<BlendNativeBannerAdViewInternal> create(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider,
      Provider<BlendAdUtils> blendAdUtilsProvider, Provider<BlendAdManager> blendAdManagerProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdManager.CustomTargetingListener> customTargetingListenerProvider,
      Provider<EventLog> eventLogProvider) {
    return new BlendNativeBannerAdViewInternal_MembersInjector(adsViewCacheProvider, blendAdUtilsProvider, blendAdManagerProvider, configInitializerProvider, customTargetingListenerProvider, eventLogProvider);
  }

  @Override
  public void injectMembers(BlendNativeBannerAdViewInternal instance) {
    // If a provider throws, the fields after it in this sequence stay unset.
    injectAdsViewCache(instance, adsViewCacheProvider.get());
    injectBlendAdUtils(instance, blendAdUtilsProvider.get());
    injectBlendAdManager(instance, blendAdManagerProvider.get());
    injectConfigInitializer(instance, configInitializerProvider.get());
    injectCustomTargetingListener(instance, customTargetingListenerProvider.get());
    injectEventLog(instance, eventLogProvider.get());
  }

  /**
   * Each setter overwrites the field unconditionally with whatever value is passed, null included.
   */
  public static void injectAdsViewCache(BlendNativeBannerAdViewInternal instance,
      BlendAdsViewCacheImpl adsViewCache) {
    instance.adsViewCache = adsViewCache;
  }

  public static void injectBlendAdUtils(BlendNativeBannerAdViewInternal instance,
      BlendAdUtils blendAdUtils) {
    instance.blendAdUtils = blendAdUtils;
  }

  public static void injectBlendAdManager(BlendNativeBannerAdViewInternal instance,
      BlendAdManager blendAdManager) {
    instance.blendAdManager = blendAdManager;
  }

  public static void injectConfigInitializer(BlendNativeBannerAdViewInternal instance,
      InitFirebaseRemoteConfig configInitializer) {
    instance.configInitializer = configInitializer;
  }

  public static void injectCustomTargetingListener(BlendNativeBannerAdViewInternal instance,
      BlendAdManager.CustomTargetingListener customTargetingListener) {
    instance.customTargetingListener = customTargetingListener;
  }

  public static void injectEventLog(BlendNativeBannerAdViewInternal instance, EventLog eventLog) {
    instance.eventLog = eventLog;
  }
}
