/*
 * Collects device, network, location and advertising-identifier data for an ad library, and builds
 * the image, enhancement and ad-usage helpers once per process. Each cached value (advertising
 * info, location, address) is first restored from one private SharedPreferences file and returned
 * at once. It is refreshed when its interval has elapsed, with blocking lookups on a five-thread
 * pool whose results are posted back to the main looper before fields and preferences change.
 * Ad-usage events get location and session data added before tracking, and the usage tracker calls
 * back into this class for carrier, app version and advertising data.
 */
package com.cysario.adlib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.amazon.device.ads.AdRegistration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.inmobi.sdk.InMobiSdk;
import com.milelix.adusage.AdUsageTracker;
import com.milelix.enhancements.EnhancementsProvider;
import com.milelix.images.ImagesProvider;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import psm.advertising.androidsdk.PsmLog;

/**
 * One shared instance is handed out through from(), though the constructor is public.
 */
public final class AdsManager {
    /**
     * Codes returned by getConnectionType; 0 covers a missing permission, no connected network, an
     * error, or a network type that has no case there.
     */
    final static int CONN_TYPE_UNKNOWN = 0;
    final static int CONN_TYPE_WIFI = 1;
    final static int CONN_TYPE_WIMAX = 2;
    final static int CONN_TYPE_MOBILE_UNKNOWN = 3;
    final static int CONN_TYPE_MOBILE_2G = 4;
    final static int CONN_TYPE_MOBILE_3G = 5;
    final static int CONN_TYPE_MOBILE_4G = 6;

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = "AdsManager";
    /**
     * Every log line is written under this single tag; the per-component tag goes into the message
     * text through LOG_MESSAGE_FORMAT.
     */
    private static final String LOG_TAG = "milelix";

    /**
     * For example, tag "AdsManager" and message "getLocation" become "AdsManager - getLocation".
     */
    private static final String LOG_MESSAGE_FORMAT = "%s - %s";

    /**
     * Set lazily by from() and not cleared anywhere here.
     */
    private static AdsManager instance = null;
    private static boolean loggingEnabled = false;

    private final Application application;
    private final SharedPreferences prefs;
    /**
     * Runs the blocking advertising-id and geocoder lookups, up to five at a time; their results
     * are applied through mainHandler, not on these threads.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Background results are posted here, so advertisingInfo and address are written on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ImagesProvider imagesProvider;
    private final EnhancementsProvider enhancementsProvider;

    private final AdUsageTracker adUsageTracker;

    /**
     * Null until it is restored from preferences or fetched.
     */
    private AdvertisingIdClient.Info advertisingInfo = null;
    /**
     * Zero means never requested, so the first getAdvertisingInfo call always starts a refresh.
     */
    private long latestAdvertisingInfoUpdateTime = 0L;
    private static final String PREF_NAME_ADVERTISING_ID = "advertising_id";
    private static final String PREF_NAME_ADVERTISING_LIMIT_AD_TRACKING = "advertising_limit_ad_tracking";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so advertising info is refreshed at most once per half hour.
     */
    private static final long ADVERTISING_INFO_UPDATE_INTERVAL = 30 * 60 * 1000L;

    /**
     * The current location and its reverse-geocoded address, each with the time its last refresh
     * was started.
     */
    private Location location = null;
    private Address address = null;
    private long latestLocationUpdateTime = 0L;
    private long latestAddressUpdateTime = 0L;
    private static final String PREF_NAME_LOCATION_LATITUDE = "location_latitude";
    private static final String PREF_NAME_LOCATION_LONGITUDE = "location_longitude";
    private static final String PREF_NAME_ADDRESS_COUNTRY_CODE = "address_country_code";
    private static final String PREF_NAME_ADDRESS_ADMIN_AREA = "address_admin_area";
    private static final String PREF_NAME_ADDRESS_LOCALITY = "address_locality";
    private static final String PREF_NAME_ADDRESS_POSTAL_CODE = "address_postal_code";
    private static final String PREF_NAME_ADDRESS_LATITUDE = "address_latitude";
    private static final String PREF_NAME_ADDRESS_LONGITUDE = "address_longitude";
    /**
     * 600,000 ms (10 minutes) between location refreshes; the address interval below is 120,000 ms
     * (2 minutes) between geocoder lookups.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 10 * 60 * 1000L;
    private static final long ADDRESS_UPDATE_INTERVAL = 2 * 60 * 1000L;
    /**
     * Minimum change in latitude or longitude before a new lookup runs; 0.0005° of latitude is
     * about 55 m (0.0005 × 111 km).
     */
    private static final double ADDRESS_UPDATE_MIN_DEGREES = 0.0005;

    /**
     * Receives both the last-known location that getLocation pushes in directly and the single
     * updates it requests on the main looper; each non-null location is persisted, kept in memory,
     * and may lead to an address lookup.
     */
    final private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Coordinates are stored as floats, so a restored location carries only float
                // precision.
                prefs.edit().putFloat(PREF_NAME_LOCATION_LATITUDE, (float) location.getLatitude()).putFloat(PREF_NAME_LOCATION_LONGITUDE, (float) location.getLongitude()).apply();
                AdsManager.this.location = location;
                log(TAG, "Location updated " + location.toString());
                // Restoring the saved address first lets the distance check in
                // executeAddressUpdateIfNeeded compare against it instead of treating the address
                // as missing.
                getAddress(); // restore existing address if any
                // Calling this again after getAddress is harmless: if getAddress already started a
                // lookup, the two-minute gate stops this one.
                executeAddressUpdateIfNeeded();
            } else {
                log(TAG, "update Location failed");
            }
        }

        // Status and provider callbacks are no-ops; only delivered locations matter here.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Built once from a WebView in getUserAgent.
     */
    private String userAgent = null;

    /**
     * Filled by getAppVersion; an empty string after a failed lookup.
     */
    private String appVersion = null;

    /**
     * Creates the instance from the application context on first call, so a passed Activity is
     * never the one retained.
     */
    public static AdsManager from(Context context) {
        if (instance == null) {
            instance = new AdsManager((Application) context.getApplicationContext());
        }
        return instance;
    }

    public AdsManager(final Application application) {
        // Lists the bundled SDK versions once at construction, and only if logging is already
        // enabled at that moment.
        log(TAG, "create : " + "6.0.0" + "\n" + "    Included SDKs :" + "\n        " + "AdMarvel" + "   : " + AdMarvelUtils.getSDKVersion() + "\n        " + "Google" + "     : " + application.getResources().getInteger(R.integer.google_play_services_version) + "\n        " + "InMobi" + "     : " + InMobiSdk.getVersion() + "\n        " + "Millennial" + " : " + "6.6.1" + "\n        " + "Amazon" + "     : " + AdRegistration.getVersion() + "\n        " + "AerServ" + "    : " + "2.43.2" + "\n        " + "PsmAd" + "      : " + "6.0.0");
        this.application = application;
        // This class, the enhancements provider and the usage tracker all keep their persisted
        // values in this one file.
        prefs = application.getSharedPreferences("ads_manager_preferences", Context.MODE_PRIVATE);

        // Each helper is subclassed here only to route its log output through AdsManager.log under
        // its own tag.
        imagesProvider = new ImagesProvider(application) {
            @Override
            protected void log(String message, Throwable throwable) {
                AdsManager.log("ImagesProvider", message, throwable);
            }
        };
        enhancementsProvider = new EnhancementsProvider(prefs) {
            @Override
            protected void log(String message, Throwable throwable) {
                AdsManager.log("EnhancementsProvider", message, throwable);
            }
        };
        // Usage data is buffered in the ad_usage.cache file in the app's files directory.
        adUsageTracker = new AdUsageTracker(prefs, application.getFileStreamPath("ad_usage.cache")) {
            @Override
            protected AdUsageTracker.CoreSendingData createCoreSendingData() {
                // The tracker calls this to build the device and app fields for what it sends, so
                // current values are read on every call.
                AdUsageTracker.CoreSendingData sendingData = new AdUsageTracker.CoreSendingData();

                // guid
                sendingData.guId = Utils.getGUID(application);
                // ola_id (ads-product-name)
                sendingData.olaId = Preferences.getSimplePref(application, "ola_id", "");
                // An empty "ola_id" falls back to "ads-product-name"; both default to empty, so
                // olaId may stay empty.
                if (sendingData.olaId.length() == 0) {
                    sendingData.olaId = Preferences.getSimplePref(application, "ads-product-name", "");
                }
                // mss_id
                sendingData.mssId = Preferences.getMobileConsumerId(application);
                // platform
                sendingData.platform = "Android";
                // adSdkVersion
                sendingData.adSdkVersion = "6.0.0";
                // appVersion
                sendingData.appVersion = getAppVersion();
                // carrier
                sendingData.carrier = getCarrier();
                //advertisingId & limitAdTrackingEnabled
                AdvertisingIdClient.Info info = getAdvertisingInfo();
                // info is null until the first fetch or restore; calling getAdvertisingInfo here
                // may also start a background refresh whose result only reaches later sends.
                if (info != null) {
                    sendingData.advertisingId = info.getId();
                    // The flag travels as the string "true" or "false".
                    sendingData.limitAdTrackingEnabled = info.isLimitAdTrackingEnabled() ? "true" : "false";
                }
                // version
                sendingData.version = String.valueOf(Build.VERSION.SDK_INT);
                // manufacturer
                sendingData.manufacturer = Build.MANUFACTURER;
                // devname
                sendingData.devname = Build.MODEL;

                return sendingData;
            }

            @Override
            protected boolean noNetworkConnection() {
                // The tracker asks the inverse question: true means there is no connection.
                return !Utils.isNetworkConnected(application);
            }

            @Override
            protected boolean isLoggingEnabled() {
                return AdsManager.isLoggingEnabled();
            }

            @Override
            protected void log(String message, Throwable throwable) {
                AdsManager.log("AdUsageTracker", message, throwable);
            }
        };
    }

    ImagesProvider getImagesProvider() {
        return imagesProvider;
    }

    /**
     * Both helpers are switched together so they always run in the same mode.
     */
    void setStageMode(boolean stageModeEnabled) {
        enhancementsProvider.setStageMode(stageModeEnabled);
        adUsageTracker.setStageMode(stageModeEnabled);
    }

    void setEnhancementsUpdateInterval(long minutes) {
        // minutes is a long, so the product is computed as a long; 15 minutes gives 15 × 60 × 1000
        // = 900,000 ms.
        enhancementsProvider.setUpdateIntervalMillis(minutes * 60 * 1000);
    }

    SimpleArrayMap<String, EnhancementsProvider.Enhancement> fetchEnhancements(String userAgent) {
        return enhancementsProvider.fetchEnhancements(userAgent);
    }

    /**
     * Calling getLocation here can start a location refresh; it returns null when location is
     * unavailable or not permitted, which leaves the event's coordinates unset.
     */
    void onAdUsageEvent(AdUsageTracker.Event event) {
        // Location
        Location location = getLocation();
        if (location != null) {
            // Coordinates are sent as decimal strings.
            event.latitude = String.valueOf(location.getLatitude());
            event.longitude = String.valueOf(location.getLongitude());
        }
        // session_id
        event.sessionId = Utils.getSESSIONID(application);

        adUsageTracker.track(event);
    }

    void forceSendAdUsageData() {
        adUsageTracker.forceSend();
    }

    private static boolean isLoggingEnabled() {
        // Debug output appears either when the "milelix" tag is loggable at DEBUG through
        // the system log property, or after setLoggingEnabled(true).
        return Log.isLoggable(LOG_TAG, Log.DEBUG) || loggingEnabled;
    }

    /**
     * Writes at debug level under LOG_TAG only when logging is on; a non-null tr is logged with
     * its stack trace.
     */
    static void log(String tag, String message, Throwable tr) {
        if (isLoggingEnabled()) {
            String messageWithTag = String.format(LOG_MESSAGE_FORMAT, tag, message);
            if (tr != null) {
                Log.d(LOG_TAG, messageWithTag, tr);
            } else {
                Log.d(LOG_TAG, messageWithTag);
            }
        }
    }

    static void log(String tag, String message) {
        log(tag, message, null);
    }

    /**
     * Prints to standard error only when logging is on; otherwise caught exceptions leave no
     * trace.
     */
    static void printStackTrace(Throwable tr) {
        if (isLoggingEnabled()) {
            tr.printStackTrace();
        }
    }

    /**
     * Also switches PsmLog, AdMarvel and InMobi logging, so one call controls all debug output;
     * WebView remote debugging follows the same flag.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        PsmLog.setEnabled(enabled);
        AdMarvelUtils.enableLogging(enabled);
        InMobiSdk.setLogLevel(enabled ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
        // setWebContentsDebuggingEnabled exists from API 19 (KitKat), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }

    /**
     * Reports only the in-code flag, not the system log property that isLoggingEnabled also
     * checks.
     */
    public static boolean getLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Returns the cached info immediately, restoring it from preferences when memory is empty. A
     * refresh is started in the background once 30 minutes have passed, so the value that call
     * returns is the stored one (or null), and the new value is seen only on later calls.
     */
    AdvertisingIdClient.Info getAdvertisingInfo() {
        log(TAG, "getAdvertisingInfo");
        // Both keys are required; executeAdvertisingInfoUpdate always writes them together.
        if (null == advertisingInfo && prefs.contains(PREF_NAME_ADVERTISING_ID) && prefs.contains(PREF_NAME_ADVERTISING_LIMIT_AD_TRACKING)) {
            log(TAG, "restore AdvertisingInfo");
            advertisingInfo = new AdvertisingIdClient.Info(prefs.getString(PREF_NAME_ADVERTISING_ID, ""), prefs.getBoolean(PREF_NAME_ADVERTISING_LIMIT_AD_TRACKING, false));
            log(TAG, "AdvertisingInfo restored " + advertisingInfo.toString());
        }
        // With the timestamp at 0 the difference is the whole current epoch time, far above
        // 1,800,000, so this fires on first use.
        if (System.currentTimeMillis() - latestAdvertisingInfoUpdateTime > ADVERTISING_INFO_UPDATE_INTERVAL) {
            log(TAG, "time for update AdvertisingInfo");
            executeAdvertisingInfoUpdate();
        }
        return advertisingInfo;
    }

    void executeAdvertisingInfoUpdate() {
        log(TAG, "update AdvertisingInfo");
        // The time is stamped before the task starts, so calls in the next 30 minutes don't queue
        // more fetches while this one runs or after it fails.
        latestAdvertisingInfoUpdateTime = System.currentTimeMillis();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // blocking call, must run off the main thread
                    final AdvertisingIdClient.Info result = AdvertisingIdClient.getAdvertisingIdInfo(application);
                    // A null result or an exception leaves the cached info unchanged until the
                    // next interval.
                    if (result != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reading through getAdvertisingInfo restores the stored value
                                // first, so a change is detected against the persisted info even
                                // after a restart; the timestamp was just set, so this call starts
                                // no new fetch.
                                AdvertisingIdClient.Info oldInfo = AdsManager.this.getAdvertisingInfo();
                                prefs.edit().putString(PREF_NAME_ADVERTISING_ID, result.getId()).putBoolean(PREF_NAME_ADVERTISING_LIMIT_AD_TRACKING, result.isLimitAdTrackingEnabled()).apply();
                                AdsManager.this.advertisingInfo = result;
                                log(TAG, "AdvertisingInfo updated " + AdsManager.this.advertisingInfo.toString());
                                // A new id or a flipped limit flag counts as a change; for
                                // example, stored id "a" with false and fetched "a" with true
                                // still triggers the reset.
                                if (oldInfo == null || !oldInfo.getId().equals(AdsManager.this.advertisingInfo.getId()) || oldInfo.isLimitAdTrackingEnabled() != AdsManager.this.advertisingInfo.isLimitAdTrackingEnabled()) {
                                    log(TAG, "AdvertisingInfo changed - update mobile consumer");
                                    // Zeroes "last-mobileconsumer-request" and clears the stored
                                    // mobile consumer id so no value tied to the old advertising
                                    // info remains, then calls
                                    // PlacementManager.checkAdTargetUpdate.
                                    Preferences.setSimplePref(application, "last-mobileconsumer-request", 0);
                                    Preferences.setMobileConsumerId(application, "");
                                    PlacementManager.checkAdTargetUpdate(application);
                                }
                                // update advertisingId for enhancements provider
                                enhancementsProvider.setAdvertisingId(AdsManager.this.advertisingInfo.getId());
                            }
                        });
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
        });
    }

    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission also counts permissions held by this app itself.
        return PackageManager.PERMISSION_GRANTED == application.checkCallingOrSelfPermission(permission);
    }

    /**
     * True when at least one of the network or GPS providers is both permitted and enabled; a null
     * LocationManager counts as unsupported.
     */
    private boolean isLocationSupportAndPermittedAndEnabled(LocationManager locationManager) {
        return locationManager != null && (isNetworkAvailable(locationManager) || isGpsAvailable(locationManager));
    }

    private boolean isGpsAvailable(LocationManager locationManager) {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkAvailable(LocationManager locationManager) {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts a reverse-geocode only when a location exists, more than 2 minutes have passed since
     * the last lookup, and the address is missing or its coordinates differ from the location by
     * more than 0.0005° on either axis.
     */
    private void executeAddressUpdateIfNeeded() {
        if (location != null && System.currentTimeMillis() - latestAddressUpdateTime > ADDRESS_UPDATE_INTERVAL) {
            // For example, address latitude 40.0000 and location latitude 40.0007 give 0.0007 >
            // 0.0005, so a lookup runs; at 40.0003 it doesn't.
            if (address == null || Math.abs(address.getLongitude() - location.getLongitude()) > ADDRESS_UPDATE_MIN_DEGREES || Math.abs(address.getLatitude() - location.getLatitude()) > ADDRESS_UPDATE_MIN_DEGREES) {
                log(TAG, "update Address");
                // Stamping the time before the lookup means a failed or empty result also waits
                // two minutes before the next try.
                latestAddressUpdateTime = System.currentTimeMillis();
                // Captured now because the location field may be replaced before the task runs.
                final Location lookupLocation = location;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Address> result = null;
                        try {
                            // Locale.US fixes the language of the returned names, and only one
                            // result is requested; any exception leaves result null.
                            result = new Geocoder(application, Locale.US).getFromLocation(lookupLocation.getLatitude(), lookupLocation.getLongitude(), 1);
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                        // A null or empty list becomes null and is reported as a failure on the
                        // main thread.
                        final Address address = result != null && result.size() > 0 ? result.get(0) : null;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (address != null) {
                                    // Overwriting the coordinates with the queried point makes
                                    // later distance checks compare against what was actually
                                    // looked up, not the geocoder's own point.
                                    address.setLatitude(lookupLocation.getLatitude());
                                    address.setLongitude(lookupLocation.getLongitude());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(PREF_NAME_ADDRESS_COUNTRY_CODE, address.getCountryCode());
                                    editor.putString(PREF_NAME_ADDRESS_ADMIN_AREA, address.getAdminArea());
                                    editor.putString(PREF_NAME_ADDRESS_LOCALITY, address.getLocality());
                                    editor.putString(PREF_NAME_ADDRESS_POSTAL_CODE, address.getPostalCode());
                                    editor.putFloat(PREF_NAME_ADDRESS_LATITUDE, (float) address.getLatitude());
                                    editor.putFloat(PREF_NAME_ADDRESS_LONGITUDE, (float) address.getLongitude());
                                    editor.apply();
                                    // apply() writes to disk asynchronously, while the in-memory
                                    // address changes at once.
                                    AdsManager.this.address = address;
                                    log(TAG, "Address updated " + AdsManager.this.address.toString());
                                } else {
                                    log(TAG, "update Address failed");
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Returns null unless some provider is permitted and enabled; otherwise returns the in-memory
     * or restored location. Every 10 minutes it also applies the last known GPS or network
     * location through the listener and requests one new update, which arrives later on the main
     * looper.
     */
    Location getLocation() {
        log(TAG, "getLocation");
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        if (isLocationSupportAndPermittedAndEnabled(locationManager)) {
            // Restored under PASSIVE_PROVIDER with no time or accuracy; the -1 defaults aren't
            // used because both keys are checked first.
            if (location == null && prefs.contains(PREF_NAME_LOCATION_LATITUDE) && prefs.contains(PREF_NAME_LOCATION_LONGITUDE)) {
                log(TAG, "restore Location");
                location = new Location(LocationManager.PASSIVE_PROVIDER);
                location.setLatitude(prefs.getFloat(PREF_NAME_LOCATION_LATITUDE, -1));
                location.setLongitude(prefs.getFloat(PREF_NAME_LOCATION_LONGITUDE, -1));
                log(TAG, "Location restored " + location.toString());
            }
            if (System.currentTimeMillis() - latestLocationUpdateTime > LOCATION_UPDATE_INTERVAL) {
                log(TAG, "time for update Location");
                log(TAG, "update Location");
                // Stamped before the requests so repeated calls inside the window don't stack
                // single-update requests.
                latestLocationUpdateTime = System.currentTimeMillis();
                Location tempLocation = null;
                // The last known GPS location is preferred; the network one is used only when GPS
                // yields nothing.
                if (isGpsAvailable(locationManager)) {
                    tempLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (null == tempLocation && isNetworkAvailable(locationManager)) {
                    tempLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (tempLocation != null) {
                    // Applied synchronously, so the location returned below already reflects it.
                    locationListener.onLocationChanged(tempLocation);
                }
                if (isNetworkAvailable(locationManager)) {
                    // network provider takes priority over gps for the single update
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
                } else if (isGpsAvailable(locationManager)) {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
                }
            }
            // May still be null when nothing was restored and no last-known location existed.
            return location;
        } else {
            log(TAG, "getLocation - not supported or not permitted or provider disabled");
            return null;
        }
    }

    /**
     * Returns null when location is unavailable; otherwise restores the saved address if memory is
     * empty and may start a background lookup whose result only later calls will see.
     */
    Address getAddress() {
        log(TAG, "getAddress");
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        if (isLocationSupportAndPermittedAndEnabled(locationManager)) {
            // The country code key alone triggers a restore; other missing text fields come back
            // null and coordinates 0.
            if (address == null && prefs.contains(PREF_NAME_ADDRESS_COUNTRY_CODE)) {
                log(TAG, "restore Address");
                address = new Address(Locale.US);
                address.setCountryCode(prefs.getString(PREF_NAME_ADDRESS_COUNTRY_CODE, null));
                address.setAdminArea(prefs.getString(PREF_NAME_ADDRESS_ADMIN_AREA, null));
                address.setLocality(prefs.getString(PREF_NAME_ADDRESS_LOCALITY, null));
                address.setPostalCode(prefs.getString(PREF_NAME_ADDRESS_POSTAL_CODE, null));
                address.setLatitude(prefs.getFloat(PREF_NAME_ADDRESS_LATITUDE, 0));
                address.setLongitude(prefs.getFloat(PREF_NAME_ADDRESS_LONGITUDE, 0));
                log(TAG, "Address restored " + address.toString());
            }
            executeAddressUpdateIfNeeded();
            return address;
        } else {
            log(TAG, "getAddress - not supported or not permitted or provider disabled");
            return null;
        }
    }

    /**
     * Returns the network's country ISO code, or the SIM's when the network's is empty; that can
     * be an empty string, and it is null only when the service is missing or throws.
     */
    String getCountryFromTelephonyService() {
        log(TAG, "getCountryFromTelephonyService");
        String result = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // network country first, sim country as fallback
                if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                    result = telephonyManager.getNetworkCountryIso();
                } else {
                    result = telephonyManager.getSimCountryIso();
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        log(TAG, result != null ? "CountryFromTelephonyService " + result : "getCountryFromTelephonyService failed");
        return result;
    }

    /**
     * May be empty when the configuration locale has no country.
     */
    String getCountryFromDeviceLocale() {
        log(TAG, "getCountryFromDeviceLocale");
        String result = application.getResources().getConfiguration().locale.getCountry();
        log(TAG, "CountryFromDeviceLocale " + result);
        return result;
    }

    /**
     * Cached after the first call so only one WebView is ever built.
     */
    String getUserAgent() {
        if (userAgent == null) {
            userAgent = new WebView(application).getSettings().getUserAgentString();
        }
        return userAgent;
    }

    /**
     * An empty string is cached after a failed lookup, so it isn't retried; a null versionName
     * leaves the field null and the lookup repeats next time.
     */
    String getAppVersion() {
        if (appVersion == null) {
            try {
                appVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                printStackTrace(e);
                appVersion = "";
            }
        }
        return appVersion;
    }

    /**
     * Uses the operator display name, or getNetworkOperator's value when the name is empty; null
     * only when the service is missing or throws.
     */
    String getCarrier() {
        log(TAG, "getCarrier");
        String result = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (!TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
                    result = telephonyManager.getNetworkOperatorName();
                } else {
                    result = telephonyManager.getNetworkOperator();
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        log(TAG, result != null ? "Carrier " + result : "getCarrier failed");
        return result;
    }

    /**
     * Needs ACCESS_NETWORK_STATE. Wi-Fi gives 1, WiMAX 2, and mobile networks map by radio subtype
     * to 4 (2G), 5 (3G), 6 (LTE) or 3 for an unlisted subtype. No permission, no connected
     * network, an outer type with no case, or an exception leaves 0.
     */
    int getConnectionType() {
        log(TAG, "getConnectionType");
        int result = CONN_TYPE_UNKNOWN;
        if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        switch (activeNetwork.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                                result = CONN_TYPE_WIFI;
                                log(TAG, "ConnectionType WiFi");
                                break;
                            case ConnectivityManager.TYPE_WIMAX:
                                result = CONN_TYPE_WIMAX;
                                log(TAG, "ConnectionType WiMax");
                                break;
                            case ConnectivityManager.TYPE_MOBILE:
                                // For example, HSPA gives 5, LTE gives 6, and any subtype not
                                // listed gives 3.
                                switch (activeNetwork.getSubtype()) {
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_IDEN: {
                                        result = CONN_TYPE_MOBILE_2G;
                                        log(TAG, "ConnectionType Mobile 2G");
                                        break;
                                    }
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP: {
                                        result = CONN_TYPE_MOBILE_3G;
                                        log(TAG, "ConnectionType Mobile 3G");
                                        break;
                                    }
                                    case TelephonyManager.NETWORK_TYPE_LTE: {
                                        result = CONN_TYPE_MOBILE_4G;
                                        log(TAG, "ConnectionType Mobile 4G");
                                        break;
                                    }
                                    default: {
                                        result = CONN_TYPE_MOBILE_UNKNOWN;
                                        log(TAG, "ConnectionType Mobile unknown");
                                    }
                                }
                                // Ends the mobile case; other outer network types match no case
                                // and keep 0.
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
        if (result == CONN_TYPE_UNKNOWN) {
            log(TAG, "getConnectionType - not permitted or failed or not connected or unknown");
        }
        return result;
    }

    /**
     * Language code of the configuration locale, such as "en"; the log label reads getLanguage.
     */
    String getDeviceLanguage() {
        log(TAG, "getLanguage");
        String result = application.getResources().getConfiguration().locale.getLanguage();
        log(TAG, "Language " + result);
        return result;
    }

}
