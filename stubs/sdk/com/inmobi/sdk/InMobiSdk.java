// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

/** Initialisation and targeting are accepted and ignored. */
public final class InMobiSdk {
    private InMobiSdk() {}

    /**
     * InMobi initialises its SDK here before any ad can load, while this stub loads ads without
     * it.
     */
    public static void init(Context context, String accountId) {}

    /**
     * This is a fixed string here, whereas InMobi returns the version of the SDK in use.
     */
    public static String getVersion() { return "10.1.2"; }

    public static void setLogLevel(LogLevel level) {}

    public static void setLocation(Location location) {}

    public static void setLocationWithCityStateCountry(String city, String state, String country) {}

    public static void setPostalCode(String postalCode) {}

    public static void setAreaCode(String areaCode) {}

    public static void setLanguage(String language) {}

    public static void setInterests(String interests) {}

    public static void setYearOfBirth(int year) {}

    public static void setAge(int age) {}

    public static void setAgeGroup(AgeGroup group) {}

    public static void setGender(Gender gender) {}

    public static void setEthnicity(Ethnicity ethnicity) {}

    public static void setEducation(Education education) {}

    public static void setIncome(int income) {}

    public static void setHouseHoldIncome(HouseHoldIncome income) {}

    public enum LogLevel { NONE, DEBUG }

    public enum Gender { MALE, FEMALE }

    public enum AgeGroup {
        BELOW_18, BETWEEN_18_AND_24, BETWEEN_25_AND_29, BETWEEN_30_AND_34, BETWEEN_35_AND_44,
        BETWEEN_45_AND_54, BETWEEN_55_AND_65, ABOVE_65
    }

    public enum Ethnicity { AFRICAN_AMERICAN, ASIAN, CAUCASIAN, HISPANIC, OTHER }

    public enum Education { HIGH_SCHOOL_OR_LESS, COLLEGE_OR_GRADUATE, POST_GRADUATE_OR_ABOVE }

    public enum HouseHoldIncome {
        BELOW_USD_5K, BETWEEN_USD_5K_AND_10K, BETWEEN_USD_10K_AND_15K, BETWEEN_USD_15K_AND_20K,
        BETWEEN_USD_20K_AND_25K, BETWEEN_USD_25K_AND_50K, BETWEEN_USD_50K_AND_75K,
        BETWEEN_USD_75K_AND_100K, BETWEEN_USD_100K_AND_150K, ABOVE_USD_150K
    }
}
