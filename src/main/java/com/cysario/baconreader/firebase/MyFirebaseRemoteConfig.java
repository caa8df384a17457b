/*
 * Sets up Firebase Remote Config once, as a singleton, and serves its values to the ad library
 * through InitFirebaseRemoteConfig. The constructor applies a one-hour minimum fetch interval and
 * picks the XML defaults by distribution. It then starts an asynchronous fetch and activate. When
 * that succeeds, the instance itself is handed to ContentMapper and cacheAdUnits, so both read
 * values through getValue. The InitFirebaseAnalytics field is set by field injection, and only
 * after the constructor returns.
 */
package com.cysario.baconreader.firebase;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.cysario.baconreader.CBRDemoExtensionHelperKt;
import com.cysario.baconreader.R;
import com.cysario.baconreader.ads.baconads.ContentMapper;
import com.cysario.baconreader.utils.Distribution;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MyFirebaseRemoteConfig implements InitFirebaseRemoteConfig {

    private static final String TAG = "MyFirebaseRemoteConfig";
    @Inject InitFirebaseAnalytics initFirebaseAnalytics;
    private final FirebaseRemoteConfig firebaseRemoteConfig;
    @Inject
    MyFirebaseRemoteConfig(){
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setMinimumFetchIntervalInSeconds(3600);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettingsAsync(builder.build());
        // On Amazon builds, configForAmazon also switches the ads config key, which the completion
        // listener later logs.
        int defaultConfig = Distribution.isAmazon()
                ?   configForAmazon()
                :   R.xml.default_remote_config;
        firebaseRemoteConfig.setDefaultsAsync(defaultConfig);
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Boolean updated = task.getResult();
                Diagnostics.d(TAG, "Config params updated: " + updated);
                Diagnostics.d(TAG, getValue(AdConfigFiles.getAdsConfigKey(), String.class));
                ContentMapper.INSTANCE.setContentUrlConfig(this);
                CBRDemoExtensionHelperKt.cacheAdUnits(this);
            } else {
                Diagnostics.d(TAG, "Config params updated: " + task.getException());
            }
        });
    }

    /**
     * Has a side effect: it sets the global ads config key to the Amazon one before returning the
     * Amazon defaults resource.
     */
    private int configForAmazon() {
        AdConfigFiles.setAdsConfigKey(AdConfigFiles.AMAZON_AD_CONFIG);
        return R.xml.default_remote_config_az;
    }

    @Override
    public <T> T getValue(String key, Class<T> valueType) {
        if (Boolean.class.equals(valueType)) {
            return valueType.cast(firebaseRemoteConfig.getBoolean(key));
        } else if (Long.class.equals(valueType)) {
            return valueType.cast(firebaseRemoteConfig.getLong(key));
        } else if (String.class.equals(valueType)) {
            return valueType.cast(firebaseRemoteConfig.getString(key));
        } else if (Double.class.equals(valueType)) {
            return valueType.cast(firebaseRemoteConfig.getDouble(key));
        }

        return null;
    }
}
