/*
 * Fills BaseApplication's two injected fields, the dispatching Android injector and the Blend ads
 * SDK. create builds the injector from providers, and injectMembers pulls one value from each
 * provider and assigns it. The static inject methods assign values the caller already has.
 */
package com.cysario.baconreader;

import com.inmobi.blend.ads.BlendAdsSdk;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class BaseApplication_MembersInjector implements MembersInjector<BaseApplication> {
  private final Provider<DispatchingAndroidInjector<Object>> appDispatchingAndroidInjectorProvider;

  private final Provider<BlendAdsSdk> blendAdsSdkProvider;

  public BaseApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> appDispatchingAndroidInjectorProvider,
      Provider<BlendAdsSdk> blendAdsSdkProvider) {
    this.appDispatchingAndroidInjectorProvider = appDispatchingAndroidInjectorProvider;
    this.blendAdsSdkProvider = blendAdsSdkProvider;
  }

  public static MembersInjector<BaseApplication> create(
      Provider<DispatchingAndroidInjector<Object>> appDispatchingAndroidInjectorProvider,
      Provider<BlendAdsSdk> blendAdsSdkProvider) {
    return new BaseApplication_MembersInjector(
        appDispatchingAndroidInjectorProvider, blendAdsSdkProvider);
  }

  @Override
  public void injectMembers(BaseApplication instance) {
    // Each call to injectMembers calls get on both providers, first for the injector and then for
    // the ads SDK.
    injectAppDispatchingAndroidInjector(instance, appDispatchingAndroidInjectorProvider.get());
    injectBlendAdsSdk(instance, blendAdsSdkProvider.get());
  }

  public static void injectAppDispatchingAndroidInjector(
      BaseApplication instance,
      DispatchingAndroidInjector<Object> appDispatchingAndroidInjector) {
    // Writes the field directly, so the field must stay visible within this package.
    instance.appDispatchingAndroidInjector = appDispatchingAndroidInjector;
  }

  public static void injectBlendAdsSdk(BaseApplication instance, BlendAdsSdk blendAdsSdk) {
    instance.blendAdsSdk = blendAdsSdk;
  }
}
