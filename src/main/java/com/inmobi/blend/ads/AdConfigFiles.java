/*
 * Keeps a static, replaceable ad config key that starts as ADS_CONFIG_VALUE.
 */
package com.inmobi.blend.ads;

public class AdConfigFiles {
    public static final String ADS_CONFIG_VALUE = "ads_config_v4";
    private static String adConfigValue = ADS_CONFIG_VALUE;
    public static String AMAZON_AD_CONFIG = "ads_config_az_v4";
    private static final String TAG = "AdConfigFiles";

    public static String getAdsConfigKey() {
        // The value is lowercased on each read, so a null passed to setAdsConfigKey only fails
        // here.
        return adConfigValue.toLowerCase();
    }

    public static void setAdsConfigKey(String adsConfigValue) {
        AdConfigFiles.adConfigValue = adsConfigValue;
    }
}
