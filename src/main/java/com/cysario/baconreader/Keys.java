/*
 * Resolves the analytics key and ad product name from Preferences. On first use each getter stores
 * a store default, and getPSMAdKey also rewrites legacy stored values to the current constants.
 * storeQLinkKeys overwrites both stored values, so later getter calls return the QLINK constants
 * instead of the store ones.
 */
package com.cysario.baconreader;

import android.util.Log;

public class Keys {

    private static final String PSM_AD_PRODUCT_NAME = "PSM_AD_PRODUCT_NAME";
    private static final String FLURRY_KEY = "FLURRY_KEY";

    // This is the store analytics key
    public static final String STORE_FLURRY_KEY = "STORE_FLURRY_KEY_PLACEHOLDER";

    public static final String STORE_PREMIUM_FLURRY_KEY = "STORE_PREMIUM_FLURRY_KEY_PLACEHOLDER";

    public static final String STORE_AD_PRODUCT = "baconreaderandV6";

    // This is the Qlink analytics key
    public static final String QLINK_FLURRY_KEY = "QLINK_FLURRY_KEY_PLACEHOLDER";
    public static final String QLINK_AD_PRODUCT = "BaconReaderandQlinkV6";

    /**
     * Reads the stored analytics key. On the first call nothing is stored yet, so STORE_FLURRY_KEY
     * is saved and returned. Later calls return whatever is stored, which is QLINK_FLURRY_KEY
     * after storeQLinkKeys has run.
     */
    public static String getFlurryKey() {
        String flurryKey = Preferences.getString(FLURRY_KEY, null);

        if (flurryKey == null) {
            flurryKey = STORE_FLURRY_KEY;
            Preferences.putString(FLURRY_KEY, flurryKey);
        }
        // the key itself is not written to the log
        Log.i("FlurryKey", "Flurry key loaded");

        return flurryKey;
    }

    public static String getPSMAdKey() {
        String adKey = Preferences.getString(PSM_AD_PRODUCT_NAME, null);

        if (adKey == null) { // first time run
            adKey = STORE_AD_PRODUCT;
            Preferences.putString(PSM_AD_PRODUCT_NAME, adKey);
        }

        // clean up old keys if needed
        if ("baconreaderand".equals(adKey)) {
            // Legacy value migration: a stored "baconreaderand" is replaced by STORE_AD_PRODUCT
            // and written back, so the rewrite happens only once.
            adKey = STORE_AD_PRODUCT;
            Preferences.putString(PSM_AD_PRODUCT_NAME, adKey);
        }

        // The match ignores case, so a stored "baconreaderandqlink.xml" also becomes
        // QLINK_AD_PRODUCT and is persisted.
        final String[] qlinkKeys = {"BaconReaderandQlink", "BaconReaderandQlink.xml"};
        for (String qlinkKey : qlinkKeys) {
            if (qlinkKey.equalsIgnoreCase(adKey)) {
                adKey = QLINK_AD_PRODUCT;
                Preferences.putString(PSM_AD_PRODUCT_NAME, QLINK_AD_PRODUCT);
                break;
            }
        }

        return adKey;
    }

    public static void storeQLinkKeys() {
        Preferences.putString(Keys.FLURRY_KEY, Keys.QLINK_FLURRY_KEY);
        Preferences.putString(Keys.PSM_AD_PRODUCT_NAME, Keys.QLINK_AD_PRODUCT);
    }

}
