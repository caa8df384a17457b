/*
 * Holds the ad server URL the loaders use. It defaults to the production URL and saves changes in
 * a private preferences file.
 */
package psm.advertising.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PsmProperties {

    public static final String SERVER_URL_QUALITY_ASSURANCE = "https://sdk.sta-ag.example/adgateway/adgateway";
    public static final String SERVER_URL_PRODUCTION = "https://sdk.ag.example/adgateway/adgateway";

    private static final String PREF_NAME_SERVER_URL = "SERVER_URL";

    private static String SERVER_URL_CACHED_VALUE = SERVER_URL_PRODUCTION;

    private static SharedPreferences prefs;

    private static void init(Context context) {
        // The stored value is read only on the first call. Later calls reuse the in-memory copy,
        // so a value written to the preferences elsewhere is not picked up.
        if (prefs == null) {
            prefs = context.getSharedPreferences("psm.properties", Context.MODE_PRIVATE);
            SERVER_URL_CACHED_VALUE = prefs.getString(PREF_NAME_SERVER_URL, SERVER_URL_PRODUCTION);
        }
    }

    public static String getServerUrl(Context context) {
        init(context);
        return SERVER_URL_CACHED_VALUE;
    }

    public static void setServerUrl(Context context, String value) {
        init(context);
        SERVER_URL_CACHED_VALUE = value;
        // apply writes in the background, but the cached field changes at once, so getServerUrl
        // returns the new value immediately.
        prefs.edit().putString(PREF_NAME_SERVER_URL, value).apply();
    }

}
