/*
 * Dagger module that supplies the dependencies of the Blend ads library. The application serves as
 * the Context, and the remote config is passed on to ContentMapper. Fixed answers for ad and CCPA
 * flags, a targeting hook and a no-op event reporter are also provided. The Bellalin, Vungle and
 * GeoEdge managers are built from these same bindings. Every binding is @Singleton, so within one
 * component each is created once and shared by everything that injects it.
 */
package com.cysario.baconreader.dagger;

import android.content.Context;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.bellalin.BellalinManagerImpl;
import com.inmobi.blend.ads.di.BlendAdsModule;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.geoedge.GeoEdgeManager;
import com.inmobi.blend.ads.geoedge.GeoEdgeManagerImpl;
import com.inmobi.blend.ads.utils.AdEventReporter;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.vungle.VungleManager;
import com.cysario.baconreader.BaseApplication;
import com.cysario.baconreader.CBRDemoExtensionHelperKt;
import com.cysario.baconreader.ads.baconads.ContentMapper;
import com.cysario.baconreader.firebase.MyFirebaseRemoteConfig;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class BaconReaderAdsModule implements BlendAdsModule {
    /**
     * The application object is kept for the life of the module and returned as the Context.
     */
    private final BaseApplication appContext;

    public BaconReaderAdsModule(BaseApplication appContext) {
        this.appContext = appContext;
    }

    @Singleton
    @Provides
    @Override
    public Context provideContext() {
        return appContext;
    }

    @Singleton
    @Provides
    public InitFirebaseRemoteConfig provideFirebaseConfig(MyFirebaseRemoteConfig config) {
        // As a side effect, the config is handed to ContentMapper before it is returned. Being
        // singleton-scoped, this normally happens once per component.
        ContentMapper.INSTANCE.setContentUrlConfig(config);
        return config;
    }

    @Singleton
    @Provides
    @Override
    public BlendAdUtils providePrefUtils(Context context) {
        // The context argument is not used. Every call reports no CCPA opt-out and ads enabled.
        return new BlendAdUtils() {
            @Override
            public boolean isCCPAFlagOPTOUT() {
                return false;
            }

            @Override
            public boolean isAdsEnable() {
                return true;
            }

            @Override
            public boolean isAdsEnable(Context context) {
                return true;
            }
        };
    }

    @Provides
    @Singleton
    @Override
    public BlendAdManager.CustomTargetingListener provideTargetListener() {
        // For each ad request, the content URL is applied to the builder first. Then the extra
        // targeting parameters are added to the same builder.
        return (placementId, builder, adType) -> {
            ContentMapper.INSTANCE.setContentUrl(builder, adType);
            CBRDemoExtensionHelperKt.addCustomTargetingParams(placementId, builder, adType);
        };
    }

    @Singleton
    @Provides
    @Override
    public AdEventReporter provideEventReporters() {
        // All reported events are discarded.
        return (name, params) -> {};
    }

    @Singleton
    @Provides
    public BellalinManager provideBellalinCacheManager(Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils, EventLog eventLog) {
        // Receives the same singleton config, utils and event log as the other managers.
        return new BellalinManagerImpl(context, configInitializer, prefUtils, eventLog);
    }

    @Singleton
    @Provides
    public VungleManager provideVungleManager(Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils, EventLog eventLog) {
        return new VungleManager(context, configInitializer, prefUtils, eventLog);
    }

    @Singleton
    @Provides
    public GeoEdgeManager provideGeoEdgeManager(Context context) {
        // Needs only the application context.
        return new GeoEdgeManagerImpl(context);
    }
}
