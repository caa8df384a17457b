package com.mibefen.sdk.engine;

import java.util.Locale;

/**
 * The ad networks and mediators the SDK can watch. The lower-case name is the key of a network's
 * section in the SDK configuration ("adSdks", "mediations", native-ad support tables).
 */
public enum AdSdk {
    NONE(0, "None", ""),
    ADCOLONY(1, "AdColony", "4.7.1"),
    ADMOB(2, "AdMob", ""),
    APPLOVIN(3, "AppLovin", ""),
    CHARTBOOST(4, "Chartboost", ""),
    FACEBOOK(5, "Facebook", "6.11.0"),
    FYBER(6, "Fyber", ""),
    GAM(7, "GAM", ""),
    INMOBI(8, "InMobi", ""),
    IRONSOURCE(9, "IronSource", ""),
    MAX(10, "MAX", ""),
    MINTEGRAL(11, "Mintegral", "16.1.21"),
    UNITY(12, "Unity", "3.7.5"),
    VUNGLE(13, "Vungle", "6.11.0"),
    BELLALIN(14, "Bellalin", "");

    private final int id;
    private final String displayName;
    private final String version;

    AdSdk(int id, String displayName, String version) {
        this.id = id;
        this.displayName = displayName;
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name();
    }

    public String getLowerCaseName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The network SDK version this engine was built against ("" when it is read at run time). */
    public String getVersion() {
        return version;
    }

    /** Resolves a configuration key (any case); unknown keys give NONE. */
    public static AdSdk valueFrom(String key) {
        if (key != null) {
            for (AdSdk sdk : values()) {
                if (sdk.name().equalsIgnoreCase(key.trim())) return sdk;
            }
        }
        return NONE;
    }
}
