/*
 * Declares the app's singleton object graph, built from the ads module, the application module and
 * Android support injection. It overrides the Blend ads component's two view inject methods and
 * adds one for BaseApplication.
 */
package com.cysario.baconreader.dagger;

import com.inmobi.blend.ads.di.BlendAdsComponent;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;
import com.cysario.baconreader.BaseApplication;

import dagger.Component;
import dagger.android.support.AndroidSupportInjectionModule;

import javax.inject.Singleton;

@Singleton
@Component(modules = {BaconReaderAdsModule.class, BaconReaderApplicationModule.class, AndroidSupportInjectionModule.class})
public interface BaconReaderApplicationComponent extends BlendAdsComponent{
    @Override
    void inject(BlendNativeBannerAdView view);

    @Override
    void inject(BlendNativeBannerAdViewInternal internal);

    void inject(BaseApplication application);
}
