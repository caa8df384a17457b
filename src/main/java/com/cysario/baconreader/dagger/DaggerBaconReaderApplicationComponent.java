/*
 * Wires the app's singleton object graph. A Builder takes the one required ads module, and the
 * constructor runs initialize() once to create every provider. The inject methods then pull from
 * those providers to fill fields of the application, the two banner ad views and MainActivity.
 * Apart from the subcomponent factory provider, every provider is wrapped in DoubleCheck, so each
 * binding is built on its first get() and then shared for the component's lifetime. MainActivity
 * is injected through a subcomponent that reads the parent's providers.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.BlendAdManager_Factory;
import com.inmobi.blend.ads.BlendAdsSdk;
import com.inmobi.blend.ads.BlendAdsSdk_Factory;
import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.amazon.A9CacheManager_Factory;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl_Factory;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.geoedge.GeoEdgeManager;
import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk_Factory;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal_MembersInjector;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView_MembersInjector;
import com.inmobi.blend.ads.utils.AdEventReporter;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.utils.EventLog_Factory;
import com.inmobi.blend.ads.vungle.VungleManager;
import com.cysario.baconreader.BaseApplication;
import com.cysario.baconreader.BaseApplication_MembersInjector;
import com.cysario.baconreader.BaseFrontPage_MembersInjector;
import com.cysario.baconreader.firebase.InitFirebaseAnalytics;
import com.cysario.baconreader.firebase.InitFirebaseAnalytics_Factory;
import com.cysario.baconreader.firebase.MyFirebaseRemoteConfig;
import com.cysario.baconreader.firebase.MyFirebaseRemoteConfig_Factory;
import com.cysario.baconreader.ui.main.MainActivity;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerBaconReaderApplicationComponent implements BaconReaderApplicationComponent {
  /**
   * Not wrapped in DoubleCheck, so every get() returns a new factory; the factories hold no state
   * of their own.
   */
  private Provider<BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent.Factory> mainActivitySubcomponentFactoryProvider;

  private Provider<GoogleAdsSdk> googleAdsSdkProvider;

  private Provider<Context> provideContextProvider;

  private Provider<BlendAdUtils> providePrefUtilsProvider;

  private Provider<MyFirebaseRemoteConfig> myFirebaseRemoteConfigProvider;

  private Provider<InitFirebaseRemoteConfig> provideFirebaseConfigProvider;

  private Provider<EventLog> eventLogProvider;

  private Provider<AdEventReporter> provideEventReportersProvider;

  private Provider<A9CacheManager> a9CacheManagerProvider;

  private Provider<BellalinManager> provideBellalinCacheManagerProvider;

  private Provider<VungleManager> provideVungleManagerProvider;

  private Provider<InitFirebaseAnalytics> initFirebaseAnalyticsProvider;

  private Provider<GeoEdgeManager> provideGeoEdgeManagerProvider;

  private Provider<BlendAdsSdk> blendAdsSdkProvider;

  private Provider<BlendAdsViewCacheImpl> blendAdsViewCacheImplProvider;

  private Provider<BlendAdManager.CustomTargetingListener> provideTargetListenerProvider;

  private Provider<BlendAdManager> blendAdManagerProvider;

  /**
   * Private, so the component can only be made through Builder, which has already checked that the
   * module is set.
   */
  private DaggerBaconReaderApplicationComponent(BaconReaderAdsModule baconReaderAdsModuleParam) {

    initialize(baconReaderAdsModuleParam);

  }

  /**
   * Call baconReaderAdsModule(...) and then build() on the returned Builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(
      ) {
    // The raw (Provider) cast is needed because the field's type argument is the subcomponent
    // Factory, not AndroidInjector.Factory<?>, and Java generics are invariant. Only MainActivity
    // has an entry, so the dispatcher has no factory for any other class.
    return ImmutableMap.<Class<?>, Provider<AndroidInjector.Factory<?>>>of(MainActivity.class, (Provider) mainActivitySubcomponentFactoryProvider);
  }

  private DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject(
      ) {
    // Builds a new DispatchingAndroidInjector on every call, from the class-keyed map and an empty
    // string-keyed map. Each caller gets its own injector, but all of them are backed by the same
    // providers.
    return DispatchingAndroidInjector_Factory.newInstance(getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(), ImmutableMap.<String, Provider<AndroidInjector.Factory<?>>>of()
        );
  }

  /**
   * Runs once from the constructor, and the order of assignments matters. Each create() call
   * captures the provider fields as they are at that moment, so a field read before it is assigned
   * would be passed as null. For example, provideContextProvider is set before
   * googleAdsSdkProvider, which is built from it.
   */
  private void initialize(final BaconReaderAdsModule baconReaderAdsModuleParam) {
    // An anonymous provider inside the component lets the inner factory class, and the
    // subcomponents it creates, reach this component's providers.
    this.mainActivitySubcomponentFactoryProvider = new Provider<BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent.Factory>() {
      @Override
      public BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent.Factory get() {
        return new MainActivitySubcomponentFactory();
      }
    };
    // Context is set first because the Google SDK, prefs, Firebase analytics, Bellalin, Vungle,
    // GeoEdge, view cache and BlendAdManager providers all take it.
    this.provideContextProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideContextFactory.create(baconReaderAdsModuleParam));
    this.googleAdsSdkProvider = DoubleCheck.provider(GoogleAdsSdk_Factory.create(provideContextProvider));
    this.providePrefUtilsProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvidePrefUtilsFactory.create(baconReaderAdsModuleParam, provideContextProvider));
    // Analytics must exist before remote config: MyFirebaseRemoteConfig is built from it, and the
    // module's config provider then wraps MyFirebaseRemoteConfig.
    this.initFirebaseAnalyticsProvider = DoubleCheck.provider(InitFirebaseAnalytics_Factory.create(provideContextProvider));
    this.myFirebaseRemoteConfigProvider = DoubleCheck.provider(MyFirebaseRemoteConfig_Factory.create(initFirebaseAnalyticsProvider));
    this.provideFirebaseConfigProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideFirebaseConfigFactory.create(baconReaderAdsModuleParam, myFirebaseRemoteConfigProvider));
    this.provideEventReportersProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideEventReportersFactory.create(baconReaderAdsModuleParam));
    // The event reporters are set just above because EventLog needs them, and the A9, Bellalin and
    // Vungle managers all take EventLog.
    this.eventLogProvider = DoubleCheck.provider(EventLog_Factory.create(provideEventReportersProvider));
    // A9 is built directly from its own factory rather than through the module, but it takes the
    // same scoped config, prefs and EventLog as the module-built managers.
    this.a9CacheManagerProvider = DoubleCheck.provider(A9CacheManager_Factory.create(provideFirebaseConfigProvider, providePrefUtilsProvider, eventLogProvider));
    this.provideBellalinCacheManagerProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideBellalinCacheManagerFactory.create(baconReaderAdsModuleParam, provideContextProvider, provideFirebaseConfigProvider, providePrefUtilsProvider, eventLogProvider));
    this.provideVungleManagerProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideVungleManagerFactory.create(baconReaderAdsModuleParam, provideContextProvider, provideFirebaseConfigProvider, providePrefUtilsProvider, eventLogProvider));
    this.provideGeoEdgeManagerProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideGeoEdgeManagerFactory.create(baconReaderAdsModuleParam, provideContextProvider));
    // BlendAdsSdk depends on six providers. Its first get(), from injectBaseApplication,
    // constructs any of those dependencies not yet built.
    this.blendAdsSdkProvider = DoubleCheck.provider(BlendAdsSdk_Factory.create(googleAdsSdkProvider, providePrefUtilsProvider, a9CacheManagerProvider, provideBellalinCacheManagerProvider, provideVungleManagerProvider, provideGeoEdgeManagerProvider));
    // Scoped, so the two banner views and MainActivity all receive one shared view cache.
    this.blendAdsViewCacheImplProvider = DoubleCheck.provider(BlendAdsViewCacheImpl_Factory.create(provideContextProvider, provideFirebaseConfigProvider, providePrefUtilsProvider));
    this.provideTargetListenerProvider = DoubleCheck.provider(BaconReaderAdsModule_ProvideTargetListenerFactory.create(baconReaderAdsModuleParam));
    // Shares the A9 and Bellalin instances with BlendAdsSdk because both of those providers are
    // scoped.
    this.blendAdManagerProvider = DoubleCheck.provider(BlendAdManager_Factory.create(provideContextProvider, provideFirebaseConfigProvider, provideTargetListenerProvider, a9CacheManagerProvider, providePrefUtilsProvider, provideBellalinCacheManagerProvider));
  }

  @Override
  public void inject(BaseApplication baseApplication) {
    injectBaseApplication(baseApplication);
  }

  @Override
  public void inject(BlendNativeBannerAdView view) {
    injectBlendNativeBannerAdView(view);
  }

  @Override
  public void inject(BlendNativeBannerAdViewInternal internal) {
    injectBlendNativeBannerAdViewInternal(internal);
  }

  /**
   * Each application injection receives a freshly built dispatching injector, plus the single
   * scoped BlendAdsSdk.
   */
  private BaseApplication injectBaseApplication(BaseApplication instance) {
    BaseApplication_MembersInjector.injectAppDispatchingAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
    BaseApplication_MembersInjector.injectBlendAdsSdk(instance, blendAdsSdkProvider.get());
    return instance;
  }

  private BlendNativeBannerAdView injectBlendNativeBannerAdView(BlendNativeBannerAdView instance) {
    // The outer banner view needs only the shared view cache; the internal view below takes the
    // rest of the ad wiring.
    BlendNativeBannerAdView_MembersInjector.injectAdsViewCache(instance, blendAdsViewCacheImplProvider.get());
    return instance;
  }

  private BlendNativeBannerAdViewInternal injectBlendNativeBannerAdViewInternal(
      BlendNativeBannerAdViewInternal instance) {
    BlendNativeBannerAdViewInternal_MembersInjector.injectAdsViewCache(instance, blendAdsViewCacheImplProvider.get());
    // The same scoped BlendAdUtils that the SDK, the managers and the view cache were built with.
    BlendNativeBannerAdViewInternal_MembersInjector.injectBlendAdUtils(instance, providePrefUtilsProvider.get());
    // The first get() may construct BlendAdManager, along with the A9 and Bellalin managers if they
    // were not built yet.
    BlendNativeBannerAdViewInternal_MembersInjector.injectBlendAdManager(instance, blendAdManagerProvider.get());
    BlendNativeBannerAdViewInternal_MembersInjector.injectConfigInitializer(instance, provideFirebaseConfigProvider.get());
    BlendNativeBannerAdViewInternal_MembersInjector.injectCustomTargetingListener(instance, provideTargetListenerProvider.get());
    // Because EventLog is scoped, this is the same instance the A9, Bellalin and Vungle managers
    // hold.
    BlendNativeBannerAdViewInternal_MembersInjector.injectEventLog(instance, eventLogProvider.get());
    return instance;
  }

  /**
   * Holds the single required module until build().
   */
  public static final class Builder {
    private BaconReaderAdsModule baconReaderAdsModule;

    private Builder() {
    }

    public Builder baconReaderAdsModule(BaconReaderAdsModule baconReaderAdsModule) {
      // A null module is rejected here with NullPointerException, instead of at build().
      this.baconReaderAdsModule = Preconditions.checkNotNull(baconReaderAdsModule);
      return this;
    }

    public BaconReaderApplicationComponent build() {
      // If baconReaderAdsModule(...) was never called, this throws IllegalStateException naming
      // the module class.
      Preconditions.checkBuilderRequirement(baconReaderAdsModule, BaconReaderAdsModule.class);
      return new DaggerBaconReaderApplicationComponent(baconReaderAdsModule);
    }
  }

  /**
   * Non-static so that the subcomponents it creates can read the enclosing component's providers.
   * Each create() returns a new subcomponent.
   */
  private final class MainActivitySubcomponentFactory implements BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent.Factory {
    @Override
    public BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent create(
        MainActivity activity) {
      // A null activity fails at once with NullPointerException.
      Preconditions.checkNotNull(activity);
      return new MainActivitySubcomponentImpl(activity);
    }
  }

  private final class MainActivitySubcomponentImpl implements BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent {
    /**
     * The activity is accepted but not stored; inject() works on whatever instance it is given.
     */
    private MainActivitySubcomponentImpl(MainActivity activity) {

    }

    @Override
    public void inject(MainActivity mainActivity) {
      injectMainActivity(mainActivity);
    }

    private MainActivity injectMainActivity(MainActivity instance) {
      // Reads the parent's scoped view cache, so the activity shares it with the banner views.
      BaseFrontPage_MembersInjector.injectBlendAdsCache(instance, blendAdsViewCacheImplProvider.get());
      // A new dispatching injector is built for each activity injection, over the same class-keyed
      // map.
      BaseFrontPage_MembersInjector.injectAndroidInjector(instance, getDispatchingAndroidInjectorOfObject());
      return instance;
    }
  }
}
