/*
 * Builds the key-value targeting parameters for an ad request and converts them into a typed
 * request object. addTargetParams fills a caller-supplied SimpleArrayMap with app, device, screen,
 * network, advertising-id and location values. Screen facts come from a lazily filled static cache
 * and the rest from AdsManager. convertToPsmAdParameters then walks such a map and copies each
 * non-empty value into a field of a new PsmAdParameters, parsing numbers, splitting comma lists,
 * and passing unrecognised keys on in otherParams. The public constants give callers the key names
 * and coded values they may add to the map before conversion, and the gender helpers translate
 * between word forms and the single-letter codes.
 */
package com.cysario.adlib;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.UUID;

import psm.advertising.androidsdk.PsmAdParameters;

/**
 * Every member is static; the only mutable state is the five cached display fields further down,
 * which are shared by all calls in the process.
 */
public class PsmAdParametersHelper {
    /**
     * Flags are stored as strings because every map value is a String; convertToPsmAdParameters
     * parses them back with tryParseInt, so YES becomes 1 and NO becomes 0.
     */
    public final static String YES = "1";
    public final static String NO = "0";

    /**
     * Values for the PSM_CONTENT_CONTEXT key; conversion turns them into contentContext through
     * tryParseInt, so CONTEXT_MUSIC ends up as the integer 3.
     */
    public final static String CONTEXT_VIDEO = "1";
    public final static String CONTEXT_GAME = "2";
    public final static String CONTEXT_MUSIC = "3";
    public final static String CONTEXT_APPLICATION = "4";
    public final static String CONTEXT_TEXT = "5";
    public final static String CONTEXT_OTHER = "6";
    public final static String CONTEXT_UNKNOWN = "7";

    /**
     * Values for PSM_CONTENT_VIDEO_QUALITY, parsed to an integer into contentVideoQuality during
     * conversion.
     */
    public final static String VIDEO_QUALITY_UNKNOWN = "0";
    public final static String VIDEO_QUALITY_PROFESSIONALY_PRODUCED = "1";
    public final static String VIDEO_QUALITY_PROSUMER = "2";
    public final static String VIDEO_QUALITY_USER_GENERATED = "3";

    /**
     * Values for PSM_CONTENT_QAG_MEDIA_RATING, parsed to an integer into contentQagMediaRating
     * during conversion.
     */
    public final static String QAG_RATING_ALL_AUDIENCES = "1";
    public final static String QAG_RATING_EVERYONE_OVER_12 = "2";
    public final static String QAG_RATING_MATURE_AUDIENCES = "3";

    /**
     * Category codes for the section, page, producer and content category keys: a top-level code
     * has the form "IABn" and a subcategory "IABn-m". One map value may hold several codes
     * separated by commas, for example "IAB1,IAB2-3", because conversion splits those keys on ","
     * and appends each piece to a list. Within a group the constants are ordered by name, not by
     * the number in the code, so a code's value cannot be inferred from its position.
     */
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT = "IAB1";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__BOOKS_AND_LITERATURE = "IAB1-1";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__CELEBRITY_FAN_OR_GOSSIP = "IAB1-2";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__FINE_ART = "IAB1-3";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__HUMOR = "IAB1-4";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__MOVIES = "IAB1-5";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__MUSIC = "IAB1-6";
    public final static String CATEGORY_ARTS_AND_ENTERTAINMENT__TELEVISION = "IAB1-7";

    public final static String CATEGORY_AUTOMOTIVE = "IAB2";
    public final static String CATEGORY_AUTOMOTIVE__AUTO_PARTS = "IAB2-1";
    public final static String CATEGORY_AUTOMOTIVE__AUTO_REPAIR = "IAB2-2";
    public final static String CATEGORY_AUTOMOTIVE__BUYING_OR_SELLING_CAR = "IAB2-3";
    public final static String CATEGORY_AUTOMOTIVE__CAR_CULTURE = "IAB2-4";
    public final static String CATEGORY_AUTOMOTIVE__CERTIFIED_PRE_ORDER = "IAB2-5";
    public final static String CATEGORY_AUTOMOTIVE__CONVERTIBLE = "IAB2-6";
    public final static String CATEGORY_AUTOMOTIVE__COUPE = "IAB2-7";
    public final static String CATEGORY_AUTOMOTIVE__CROSSOVER = "IAB2-8";
    public final static String CATEGORY_AUTOMOTIVE__DIESEL = "IAB2-9";
    public final static String CATEGORY_AUTOMOTIVE__ELECTRIC_VEHICLE = "IAB2-10";
    public final static String CATEGORY_AUTOMOTIVE__HATCHBACK = "IAB2-11";
    public final static String CATEGORY_AUTOMOTIVE__HYBRID = "IAB2-12";
    public final static String CATEGORY_AUTOMOTIVE__LUXURY = "IAB2-13";
    public final static String CATEGORY_AUTOMOTIVE__MINIVAN = "IAB2-14";
    public final static String CATEGORY_AUTOMOTIVE__MOTOCYCLES = "IAB2-15";
    public final static String CATEGORY_AUTOMOTIVE__OFF_ROAD_VEHICLES = "IAB2-16";
    public final static String CATEGORY_AUTOMOTIVE__PERFORMANCE_VEHICLES = "IAB2-17";
    public final static String CATEGORY_AUTOMOTIVE__PICKUP = "IAB2-18";
    public final static String CATEGORY_AUTOMOTIVE__ROAD_SIDE_ASSISTANCE = "IAB2-19";
    public final static String CATEGORY_AUTOMOTIVE__SEDAN = "IAB2-20";
    public final static String CATEGORY_AUTOMOTIVE__TRUCKS_AND_ACCESSORIES = "IAB2-21";
    public final static String CATEGORY_AUTOMOTIVE__VINTAGE_CARS = "IAB2-22";
    public final static String CATEGORY_AUTOMOTIVE__WAGON = "IAB2-23";

    public final static String CATEGORY_BISINESS = "IAB3";
    public final static String CATEGORY_BISINESS__ADVERTISING = "IAB3-1";
    public final static String CATEGORY_BISINESS__AGRICULTURE = "IAB3-2";
    public final static String CATEGORY_BISINESS__BIOTECH_OR_BIOMEDICAL = "IAB3-3";
    public final static String CATEGORY_BISINESS__BISINESS_SOFTWARE = "IAB3-4";
    public final static String CATEGORY_BISINESS__CONSTRUCTION = "IAB3-5";
    public final static String CATEGORY_BISINESS__FORESTRY = "IAB3-6";
    public final static String CATEGORY_BISINESS__GOVERNMENT = "IAB3-7";
    public final static String CATEGORY_BISINESS__GREEN_SOLUTIONS = "IAB3-8";
    public final static String CATEGORY_BISINESS__HUMAN_RESOURCES = "IAB3-9";
    public final static String CATEGORY_BISINESS__LOGISTICS = "IAB3-10";
    public final static String CATEGORY_BISINESS__MARKETING = "IAB3-11";
    public final static String CATEGORY_BISINESS__METALS = "IAB3-12";

    public final static String CATEGORY_CAREERS = "IAB4";
    /**
     * In this group the suffixes run out of order, for example CARREER_PLANNING is "-1" and
     * CARRER_ADVICE is "-11", so each value has to be read from its own line.
     */
    public final static String CATEGORY_CAREERS__CARREER_PLANNING = "IAB4-1";
    public final static String CATEGORY_CAREERS__CARRER_ADVICE = "IAB4-11";
    public final static String CATEGORY_CAREERS__COLLEGE = "IAB4-2";
    public final static String CATEGORY_CAREERS__FINANCIAL_AID = "IAB4-3";
    public final static String CATEGORY_CAREERS__JOB_FAIRS = "IAB4-4";
    public final static String CATEGORY_CAREERS__JOB_SEARCH = "IAB4-5";
    public final static String CATEGORY_CAREERS__LELECOMMUTING = "IAB4-9";
    public final static String CATEGORY_CAREERS__NURSING = "IAB4-7";
    public final static String CATEGORY_CAREERS__RESUME_WRITING_OR_ADVICE = "IAB4-6";
    public final static String CATEGORY_CAREERS__SCHOLARSHIPS = "IAB4-8";
    public final static String CATEGORY_CAREERS__US_MILITARY = "IAB4-10";

    public final static String CATEGORY_EDUCATION = "IAB5";
    public final static String CATEGORY_EDUCATION__7_12_EDUCATION = "IAB5-1";
    public final static String CATEGORY_EDUCATION__ADULT_EDUCATION = "IAB5-2";
    public final static String CATEGORY_EDUCATION__ART_HISTORY = "IAB5-3";
    public final static String CATEGORY_EDUCATION__COLLEGE_ADMINISTRATION = "IAB5-4";
    public final static String CATEGORY_EDUCATION__COLLEGE_LIFE = "IAB5-5";
    public final static String CATEGORY_EDUCATION__DISTANCE_LEARNING = "IAB5-6";
    public final static String CATEGORY_EDUCATION__ENGLISH_AS_SECOND_LANGUAGE = "IAB5-7";
    public final static String CATEGORY_EDUCATION__GRADUATE_SCHOOL = "IAB5-9";
    public final static String CATEGORY_EDUCATION__HOMESCHOOLING = "IAB5-10";
    public final static String CATEGORY_EDUCATION__HOMEWORK_OR_STUDI_TIPS = "IAB5-11";
    public final static String CATEGORY_EDUCATION__K_6_EDUCATORS = "IAB5-12";
    public final static String CATEGORY_EDUCATION__LANGUAGE_LEARNING = "IAB5-8";
    public final static String CATEGORY_EDUCATION__PRIVATE_SCHOOL = "IAB5-13";
    public final static String CATEGORY_EDUCATION__SPECIAL_EDUCATION = "IAB5-14";
    public final static String CATEGORY_EDUCATION__STUDYING_BISINESS = "IAB5-15";

    public final static String CATEGORY_FAMILY_AND_PARENTING = "IAB6";
    public final static String CATEGORY_FAMILY_AND_PARENTING__ADOPTION = "IAB6-1";
    public final static String CATEGORY_FAMILY_AND_PARENTING__BABIES_AND_TODDLERS = "IAB6-2";
    public final static String CATEGORY_FAMILY_AND_PARENTING__DAYCARE_OR_PRE_SCHOOL = "IAB6-3";
    public final static String CATEGORY_FAMILY_AND_PARENTING__ELDERCARE = "IAB6-9";
    public final static String CATEGORY_FAMILY_AND_PARENTING__FAMILY_INTERNET = "IAB6-4";
    public final static String CATEGORY_FAMILY_AND_PARENTING__PARENTING_K_6_KIDS = "IAB6-5";
    public final static String CATEGORY_FAMILY_AND_PARENTING__PARENTING_TEENS = "IAB6-6";
    public final static String CATEGORY_FAMILY_AND_PARENTING__PREGNANCY = "IAB6-7";
    public final static String CATEGORY_FAMILY_AND_PARENTING__SPECIAL_NEEDS_KIDS = "IAB6-8";

    public final static String CATEGORY_FOOD_AND_DRINK = "IAB8";
    public final static String CATEGORY_FOOD_AND_DRINK__AMERICAN_CUISINE = "IAB8-1";
    public final static String CATEGORY_FOOD_AND_DRINK__BARBECUES_AND_GRILLING = "IAB8-2";
    public final static String CATEGORY_FOOD_AND_DRINK__CAJUN_OR_CREOLE = "IAB8-3";
    public final static String CATEGORY_FOOD_AND_DRINK__CHINESE_CUISINE = "IAB8-4";
    public final static String CATEGORY_FOOD_AND_DRINK__COCKTAILS_OR_BEER = "IAB8-5";
    public final static String CATEGORY_FOOD_AND_DRINK__COFFEE_OR_TEA = "IAB8-6";
    public final static String CATEGORY_FOOD_AND_DRINK__CUISINE_SPECIFIC = "IAB8-7";
    public final static String CATEGORY_FOOD_AND_DRINK__DESSERTS_AND_BAKING = "IAB8-8";
    public final static String CATEGORY_FOOD_AND_DRINK__DINING_OUT = "IAB8-9";
    public final static String CATEGORY_FOOD_AND_DRINK__FOOD_ALLERGIES = "IAB8-10";
    public final static String CATEGORY_FOOD_AND_DRINK__FRENCH_CUISINE = "IAB8-11";
    public final static String CATEGORY_FOOD_AND_DRINK__HEALTH_OR_LOW_FAT_COOKING = "IAB8-12";
    public final static String CATEGORY_FOOD_AND_DRINK__ITALIAN_CUISINE = "IAB8-13";
    public final static String CATEGORY_FOOD_AND_DRINK__JAPANESE_CUISINE = "IAB8-14";
    public final static String CATEGORY_FOOD_AND_DRINK__MEXICAN_CUISINE = "IAB8-15";
    public final static String CATEGORY_FOOD_AND_DRINK__VEGAN = "IAB8-16";
    public final static String CATEGORY_FOOD_AND_DRINK__VEGETARIAN = "IAB8-17";
    public final static String CATEGORY_FOOD_AND_DRINK__WINE = "IAB8-18";

    /**
     * This group sits after the "IAB8" group in the file; placement has no effect, since callers
     * refer to each constant by name.
     */
    public final static String CATEGORY_HEALTH_AND_FITNESS = "IAB7";
    public final static String CATEGORY_HEALTH_AND_FITNESS__ADD = "IAB7-2";
    public final static String CATEGORY_HEALTH_AND_FITNESS__AIDS_OR_HIV = "IAB7-3";
    public final static String CATEGORY_HEALTH_AND_FITNESS__ALLERGIES = "IAB7-4";
    public final static String CATEGORY_HEALTH_AND_FITNESS__ALTERNATIVE_MEDICINE = "IAB7-5";
    public final static String CATEGORY_HEALTH_AND_FITNESS__ARTHRITS = "IAB7-6";
    public final static String CATEGORY_HEALTH_AND_FITNESS__ASTHMA = "IAB7-7";
    public final static String CATEGORY_HEALTH_AND_FITNESS__AUTISM_OR_PDD = "IAB7-8";
    public final static String CATEGORY_HEALTH_AND_FITNESS__BIPOLAR_DISORDER = "IAB7-9";
    public final static String CATEGORY_HEALTH_AND_FITNESS__BRAIN_TUMOR = "IAB7-10";
    public final static String CATEGORY_HEALTH_AND_FITNESS__CANCER = "IAB7-11";
    public final static String CATEGORY_HEALTH_AND_FITNESS__CHOLESTEROL = "IAB7-12";
    public final static String CATEGORY_HEALTH_AND_FITNESS__CHRONIC_FATIGUE_SYNDROME = "IAB7-13";
    public final static String CATEGORY_HEALTH_AND_FITNESS__CHRONIC_PAIN = "IAB7-14";
    public final static String CATEGORY_HEALTH_AND_FITNESS__COLD_AND_FLU = "IAB7-15";
    public final static String CATEGORY_HEALTH_AND_FITNESS__DEAFNESS = "IAB7-16";
    public final static String CATEGORY_HEALTH_AND_FITNESS__DENTAL_CARE = "IAB7-17";
    public final static String CATEGORY_HEALTH_AND_FITNESS__DEPRESSION = "IAB7-18";
    public final static String CATEGORY_HEALTH_AND_FITNESS__DERMATOLOGY = "IAB7-19";
    public final static String CATEGORY_HEALTH_AND_FITNESS__DIABETES = "IAB7-20";
    public final static String CATEGORY_HEALTH_AND_FITNESS__EPILEPSY = "IAB7-21";
    public final static String CATEGORY_HEALTH_AND_FITNESS__EXERCISE = "IAB7-1";
    public final static String CATEGORY_HEALTH_AND_FITNESS__GERD_OR_ACID_REFLUX = "IAB7-22";
    public final static String CATEGORY_HEALTH_AND_FITNESS__HEADACHES_OR_MIGRAINES = "IAB7-23";
    public final static String CATEGORY_HEALTH_AND_FITNESS__HEARTH_DISEASE = "IAB7-24";
    public final static String CATEGORY_HEALTH_AND_FITNESS__HERBS_FOR_HEALTH = "IAB7-25";
    public final static String CATEGORY_HEALTH_AND_FITNESS__HOLOSTIC_HEALING = "IAB7-26";
    public final static String CATEGORY_HEALTH_AND_FITNESS__IBS_OR_CROHNS_DISEASE = "IAB7-27";
    public final static String CATEGORY_HEALTH_AND_FITNESS__INCEST_OR_ABUSE_SUPPORT = "IAB7-28";
    public final static String CATEGORY_HEALTH_AND_FITNESS__INCONTINENCE = "IAB7-29";
    public final static String CATEGORY_HEALTH_AND_FITNESS__INFERTILITY = "IAB7-30";
    public final static String CATEGORY_HEALTH_AND_FITNESS__MENS_HEALTH = "IAB7-31";
    public final static String CATEGORY_HEALTH_AND_FITNESS__NUTRITION = "IAB7-32";
    public final static String CATEGORY_HEALTH_AND_FITNESS__ORTHOPEDICS = "IAB7-33";
    public final static String CATEGORY_HEALTH_AND_FITNESS__PANIC_OR_ANXIETY_DISORDERS = "IAB7-34";
    public final static String CATEGORY_HEALTH_AND_FITNESS__PDYHOLOGY_OR_PSYCHIATRY = "IAB7-37";
    public final static String CATEGORY_HEALTH_AND_FITNESS__PEDIATRICS = "IAB7-35";
    public final static String CATEGORY_HEALTH_AND_FITNESS__PHYSICAL_THERAPY = "IAB7-36";
    public final static String CATEGORY_HEALTH_AND_FITNESS__SENIOR_HEALTH = "IAB7-38";
    public final static String CATEGORY_HEALTH_AND_FITNESS__SEXUALITY = "IAB7-39";
    public final static String CATEGORY_HEALTH_AND_FITNESS__SLEEP_DISORDERS = "IAB7-40";
    public final static String CATEGORY_HEALTH_AND_FITNESS__SMOKING_CESSATION = "IAB7-41";
    public final static String CATEGORY_HEALTH_AND_FITNESS__SUBSTANCE_ABUSE = "IAB7-42";
    public final static String CATEGORY_HEALTH_AND_FITNESS__THYROID_DISEASE = "IAB7-43";
    public final static String CATEGORY_HEALTH_AND_FITNESS__WEIGHT_LOSS = "IAB7-44";
    public final static String CATEGORY_HEALTH_AND_FITNESS__WOMENS_HEALTH = "IAB7-45";

    public final static String CATEGORY_HOBBIES_AND_INTERESTS = "IAB9";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__ART_OR_TECHNOLOGY = "IAB9-1";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__ARTS_AND_CRAFTS = "IAB9-2";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__BEADWORK = "IAB9-3";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__BIRD_WATCHING = "IAB9-4";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__BOARD_GAMES_OR_PAZZLES = "IAB9-5";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__CANDLE_AND_SOAP_MAKING = "IAB9-6";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__CARD_GAMES = "IAB9-7";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__CHESS = "IAB9-8";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__CIGARS = "IAB9-9";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__COLLECTING = "IAB9-10";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__COMIC_BOOKS = "IAB9-11";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__DRAWING_OR_SKETCHING = "IAB9-12";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__FREELANCE_WRITING = "IAB9-13";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__GENEALOGY = "IAB9-14";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__GETTING_PUBLISHED = "IAB9-15";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__GUITAR = "IAB9-16";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__HOME_RECORDING = "IAB9-17";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__INVESTORS_AND_PATENTS = "IAB9-18";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__JEWELRY_MAKING = "IAB9-19";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__MAGIC_AND_ILLUSION = "IAB9-20";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__NEEDLEWORK = "IAB9-21";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__PAINTING = "IAB9-22";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__PHOTOGRAPHY = "IAB9-23";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__RADIO = "IAB9-24";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__ROLEPLAYING_GAMES = "IAB9-25";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__SCI_FI_AND_FANTASY = "IAB9-26";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__SCRAPBOOKING = "IAB9-27";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__SCREENWRITING = "IAB9-28";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__STAMPS_AND_COINS = "IAB9-29";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__VIDEO_AND_COMPUTER_GAMES = "IAB9-30";
    public final static String CATEGORY_HOBBIES_AND_INTERESTS__WOODWORKING = "IAB9-31";

    public final static String CATEGORY_HOME_AND_GARDEN = "IAB10";
    public final static String CATEGORY_HOME_AND_GARDEN__APPLIANCES = "IAB10-1";
    public final static String CATEGORY_HOME_AND_GARDEN__ENTERTAINING = "IAB10-2";
    public final static String CATEGORY_HOME_AND_GARDEN__ENVIRONMENTAL_SAFETY = "IAB10-3";
    public final static String CATEGORY_HOME_AND_GARDEN__GARDENING = "IAB10-4";
    public final static String CATEGORY_HOME_AND_GARDEN__HOME_REPAIR = "IAB10-5";
    public final static String CATEGORY_HOME_AND_GARDEN__HOME_THEATER = "IAB10-6";
    public final static String CATEGORY_HOME_AND_GARDEN__INTERIOR_DECORATING = "IAB10-7";
    public final static String CATEGORY_HOME_AND_GARDEN__LANDSCAPING = "IAB10-8";
    public final static String CATEGORY_HOME_AND_GARDEN__REMODELING_AND_CONSTRUCTION = "IAB10-9";

    /**
     * Codes in this group and in the non-standard content group are passed through like any other
     * category code; this class gives them no special handling.
     */
    public final static String CATEGORY_ILLEGAL_CONTENT = "IAB26";
    public final static String CATEGORY_ILLEGAL_CONTENT__COPYRIGHT_INFRINGEMENT = "IAB26-4";
    public final static String CATEGORY_ILLEGAL_CONTENT__ILLEGAL_CONTENT = "IAB26-1";
    public final static String CATEGORY_ILLEGAL_CONTENT__SPYWARE_OR_MALWARE = "IAB26-3";
    public final static String CATEGORY_ILLEGAL_CONTENT__WAREZ = "IAB26-2";

    public final static String CATEGORY_LOW_AND_GOVERNMENT_AND_POLITICS = "IAB11";
    public final static String CATEGORY_LOW_AND_GOVERNMENT_AND_POLITICS__COMMENTARY = "IAB11-5";
    public final static String CATEGORY_LOW_AND_GOVERNMENT_AND_POLITICS__IMMIGRATION = "IAB11-1";
    public final static String CATEGORY_LOW_AND_GOVERNMENT_AND_POLITICS__LEGAL_ISSUES = "IAB11-2";
    public final static String CATEGORY_LOW_AND_GOVERNMENT_AND_POLITICS__POLITICS = "IAB11-4";
    public final static String CATEGORY_LOW_AND_GOVERNMENT_AND_POLITICS__US_GOVERNMENT_RESOURCES = "IAB11-3";

    public final static String CATEGORY_NEWS = "IAB12";
    public final static String CATEGORY_NEWS__INTERNATIONAL_NEWS = "IAB12-1";
    public final static String CATEGORY_NEWS__LOCAL_NEWS = "IAB12-3";
    public final static String CATEGORY_NEWS__NATIONAL_NEWS = "IAB12-2";

    public final static String CATEGORY_NON_STANDART_CONTENT = "IAB25";
    public final static String CATEGORY_NON_STANDART_CONTENT__EXTREME_GRAPHIC_OR_EXPLICIT_VIOLENCE = "IAB25-2";
    public final static String CATEGORY_NON_STANDART_CONTENT__HATE_CONTENT = "IAB25-5";
    public final static String CATEGORY_NON_STANDART_CONTENT__INCENTIVIZED = "IAB25-7";
    public final static String CATEGORY_NON_STANDART_CONTENT__PORNOGRAPHY = "IAB25-3";
    public final static String CATEGORY_NON_STANDART_CONTENT__PROFANE_CONTENT = "IAB25-4";
    public final static String CATEGORY_NON_STANDART_CONTENT__UNDER_CONSTRUCTION = "IAB25-6";
    public final static String CATEGORY_NON_STANDART_CONTENT__UNMODERATED_UGC = "IAB25-1";

    public final static String CATEGORY_PERSONAL_FINANCE = "IAB13";
    public final static String CATEGORY_PERSONAL_FINANCE__BEGINNING_INVESTING = "IAB13-1";
    public final static String CATEGORY_PERSONAL_FINANCE__CREDIT_OR_DEBT_AND_LOANS = "IAB13-2";
    public final static String CATEGORY_PERSONAL_FINANCE__FINANCIAL_NEWS = "IAB13-3";
    public final static String CATEGORY_PERSONAL_FINANCE__FINANCIAL_PLANNING = "IAB13-4";
    public final static String CATEGORY_PERSONAL_FINANCE__HEDGE_FUND = "IAB13-5";
    public final static String CATEGORY_PERSONAL_FINANCE__INSURANCE = "IAB13-6";
    public final static String CATEGORY_PERSONAL_FINANCE__INVESTING = "IAB13-7";
    public final static String CATEGORY_PERSONAL_FINANCE__MUTUAL_FUNDS = "IAB13-8";
    public final static String CATEGORY_PERSONAL_FINANCE__OPTIONS = "IAB13-9";
    public final static String CATEGORY_PERSONAL_FINANCE__RETIREMENT_PLANNING = "IAB13-10";
    public final static String CATEGORY_PERSONAL_FINANCE__STOCKS = "IAB13-11";
    public final static String CATEGORY_PERSONAL_FINANCE__TAX_PLANNING = "IAB13-12";

    public final static String CATEGORY_PETS = "IAB16";
    public final static String CATEGORY_PETS__AQUARIUMS = "IAB16-1";
    public final static String CATEGORY_PETS__BIRDS = "IAB16-2";
    public final static String CATEGORY_PETS__CATS = "IAB16-3";
    public final static String CATEGORY_PETS__DOGS = "IAB16-4";
    public final static String CATEGORY_PETS__LARGE_ANIMALS = "IAB16-5";
    public final static String CATEGORY_PETS__REPTILIES = "IAB16-6";
    public final static String CATEGORY_PETS__VETERINARY_MEDICINE = "IAB16-7";

    public final static String CATEGORY_REAL_ESTATE = "IAB21";
    public final static String CATEGORY_REAL_ESTATE__APARTMENTS = "IAB21-1";
    public final static String CATEGORY_REAL_ESTATE__ARCHITECTS = "IAB21-2";
    public final static String CATEGORY_REAL_ESTATE__BUYING_OR_SELLING_HOMES = "IAB21-3";

    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY = "IAB23";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__ALTERNATIVE_RELIGIONS = "IAB23-1";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__ATHEISM_OR_AGNOSTICISM = "IAB23-2";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__BUDDHISM = "IAB23-3";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__CATHOLICISM = "IAB23-4";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__CHISTIANITY = "IAB23-5";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__HINDUISM = "IAB23-6";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__ISLAM = "IAB23-7";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__JUDAISM = "IAB23-8";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__LATTER_DAY_SAINTS = "IAB23-9";
    public final static String CATEGORY_RELIGION_AND_SPIRITUALITY__PAGAN_OR_WICCAN = "IAB23-10";

    public final static String CATEGORY_SCIENCE = "IAB15";
    public final static String CATEGORY_SCIENCE__ASTROLOGY = "IAB15-1";
    public final static String CATEGORY_SCIENCE__BIOLOGY = "IAB15-2";
    public final static String CATEGORY_SCIENCE__BOTANY = "IAB15-9";
    public final static String CATEGORY_SCIENCE__CHEMISTRY = "IAB15-3";
    public final static String CATEGORY_SCIENCE__GEOGRAPHY = "IAB15-8";
    public final static String CATEGORY_SCIENCE__GEOLOGY = "IAB15-4";
    public final static String CATEGORY_SCIENCE__PARANORMAL_PHENOMENA = "IAB15-5";
    public final static String CATEGORY_SCIENCE__PHYSICS = "IAB15-6";
    public final static String CATEGORY_SCIENCE__SPACE_OR_ASTRONOMY = "IAB15-7";
    public final static String CATEGORY_SCIENCE__WEATHER = "IAB15-10";

    public final static String CATEGORY_SHOPPING = "IAB22";
    public final static String CATEGORY_SHOPPING__COMPARISON = "IAB22-3";
    public final static String CATEGORY_SHOPPING__CONTESTS_AND_FREEBIES = "IAB22-1";
    public final static String CATEGORY_SHOPPING__COUPONING = "IAB22-2";
    public final static String CATEGORY_SHOPPING__ENGINES = "IAB22-4";

    public final static String CATEGORY_SOCIETY = "IAB14";
    public final static String CATEGORY_SOCIETY__DATING = "IAB14-1";
    public final static String CATEGORY_SOCIETY__DIVORCE_SUPPORT = "IAB14-2";
    public final static String CATEGORY_SOCIETY__ETHNIC_SPECIFIC = "IAB14-8";
    public final static String CATEGORY_SOCIETY__GAY_LIFE = "IAB14-3";
    public final static String CATEGORY_SOCIETY__MARRIAGE = "IAB14-4";
    public final static String CATEGORY_SOCIETY__SENIOR_LIVING = "IAB14-5";
    public final static String CATEGORY_SOCIETY__TEENS = "IAB14-6";
    public final static String CATEGORY_SOCIETY__WEDDINGS = "IAB14-7";

    public final static String CATEGORY_SPORTS = "IAB17";
    public final static String CATEGORY_SPORTS__AUTO_RACING = "IAB17-1";
    public final static String CATEGORY_SPORTS__BASEBALL = "IAB17-2";
    public final static String CATEGORY_SPORTS__BICYCLING = "IAB17-3";
    public final static String CATEGORY_SPORTS__BODYBUILDING = "IAB17-4";
    public final static String CATEGORY_SPORTS__BOXING = "IAB17-5";
    public final static String CATEGORY_SPORTS__CANOEING_OR_CAYAKING = "IAB17-6";
    public final static String CATEGORY_SPORTS__CHEERLEADING = "IAB17-7";
    public final static String CATEGORY_SPORTS__CLIMBING = "IAB17-8";
    public final static String CATEGORY_SPORTS__CRICKET = "IAB17-9";
    public final static String CATEGORY_SPORTS__FIGURE_SKATING = "IAB17-10";
    public final static String CATEGORY_SPORTS__FLY_FISHING = "IAB17-11";
    public final static String CATEGORY_SPORTS__FOOTBALL = "IAB17-12";
    public final static String CATEGORY_SPORTS__FRESHWATER_FISHING = "IAB17-13";
    public final static String CATEGORY_SPORTS__GAME_ANF_FISH = "IAB17-14";
    public final static String CATEGORY_SPORTS__GOLF = "IAB17-15";
    public final static String CATEGORY_SPORTS__HORSES = "IAB17-17";
    public final static String CATEGORY_SPORTS__HORSE_RACING = "IAB17-16";
    public final static String CATEGORY_SPORTS__HUNTING_OR_SHOOTING = "IAB17-18";
    public final static String CATEGORY_SPORTS__INLINE_SKATING = "IAB17-19";
    public final static String CATEGORY_SPORTS__MARTIAL_ARTS = "IAB17-20";
    public final static String CATEGORY_SPORTS__MOUNTAIN_BIKING = "IAB17-21";
    public final static String CATEGORY_SPORTS__NASCAR_RACING = "IAB17-22";
    public final static String CATEGORY_SPORTS__OLYMPICS = "IAB17-23";
    public final static String CATEGORY_SPORTS__PAINTBALL = "IAB17-24";
    public final static String CATEGORY_SPORTS__POWER_AND_MOTORCYCLES = "IAB17-25";
    public final static String CATEGORY_SPORTS__PRO_BASKETBALL = "IAB17-26";
    public final static String CATEGORY_SPORTS__PRO_ICE_HOCKEY = "IAB17-27";
    public final static String CATEGORY_SPORTS__RODEO = "IAB17-28";
    public final static String CATEGORY_SPORTS__RUGBY = "IAB17-29";
    public final static String CATEGORY_SPORTS__RUNNING_OR_JOGGING = "IAB17-30";
    public final static String CATEGORY_SPORTS__SAILING = "IAB17-31";
    public final static String CATEGORY_SPORTS__SALTWATER_FISHING = "IAB17-32";
    public final static String CATEGORY_SPORTS__SCUBA_DIVING = "IAB17-33";
    public final static String CATEGORY_SPORTS__SKATEBOARDING = "IAB17-34";
    public final static String CATEGORY_SPORTS__SKIING = "IAB17-35";
    public final static String CATEGORY_SPORTS__SNOWBOARDING = "IAB17-36";
    public final static String CATEGORY_SPORTS__SURFING_OR_BODY_BOARDING = "IAB17-37";
    public final static String CATEGORY_SPORTS__SWIMMING = "IAB17-38";
    public final static String CATEGORY_SPORTS__TABLE_TENNIS_OR_PING_PONG = "IAB17-39";
    public final static String CATEGORY_SPORTS__TENNIS = "IAB17-40";
    public final static String CATEGORY_SPORTS__VOLLEYBALL = "IAB17-41";
    public final static String CATEGORY_SPORTS__WALKING = "IAB17-42";
    public final static String CATEGORY_SPORTS__WATERSKI_OR_WAKEBOARD = "IAB17-43";
    public final static String CATEGORY_SPORTS__WORLD_SOCCER = "IAB17-44";

    public final static String CATEGORY_STYLE_AND_FASHION = "IAB18";
    public final static String CATEGORY_STYLE_AND_FASHION__ACCESSORIES = "IAB18-6";
    public final static String CATEGORY_STYLE_AND_FASHION__BEAUTY = "IAB18-1";
    public final static String CATEGORY_STYLE_AND_FASHION__BODY_ART = "IAB18-2";
    public final static String CATEGORY_STYLE_AND_FASHION__CLOTHING = "IAB18-5";
    public final static String CATEGORY_STYLE_AND_FASHION__FASHION = "IAB18-3";
    public final static String CATEGORY_STYLE_AND_FASHION__JEWELRY = "IAB18-4";

    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING = "IAB19";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__3D_GRAPHICS = "IAB19-1";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__ANIMATION = "IAB19-2";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__ANTIVIRUS_SOFTWARE = "IAB19-3";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__CAMERAS_AND_CAMCORDERS = "IAB19-5";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__CELL_PHONES = "IAB19-6";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__COMPUTER_CERTIFICATION = "IAB19-7";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__COMPUTER_NETWORKING = "IAB19-8";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__COMPUTER_PERIPHERALS = "IAB19-9";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__COMPUTER_REVIEWS = "IAB19-10";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__C_OR_CPP = "IAB19-4";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__DATABASES = "IAB19-12";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__DATA_CENTERS = "IAB19-11";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__DESKTOP_PUBLISHING = "IAB19-13";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__DESKTOP_VIDEO = "IAB19-14";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__EMAIL = "IAB19-15";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__ENTERTAINMENT = "IAB19-29";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__GRAPHICS_SOFTWARE = "IAB19-16";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__HOME_VIDEO_OR_DVD = "IAB19-17";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__INTERNET_TECHNOLOGY = "IAB19-18";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__JAVA = "IAB19-19";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__JAVASCRIPT = "IAB19-20";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__MAC_SUPPORT = "IAB19-21";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__MP3_OR_MIDI = "IAB19-22";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__NETWORK_SECURITY = "IAB19-25";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__NET_CONFERENCING = "IAB19-23";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__NET_FOR_BEGINNERS = "IAB19-24";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__PALMTOPS_OR_PDAS = "IAB19-26";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__PC_SUPPORT = "IAB19-27";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__PORTABLE = "IAB19-28";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__SHAREWARE_OR_FREEWARE = "IAB19-30";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__UNIX = "IAB19-31";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__VISUAL_BASIC = "IAB19-32";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__WEB_CLIP_ART = "IAB19-33";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__WEB_DESIGN_OR_HTML = "IAB19-34";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__WEB_SEARCH = "IAB19-35";
    public final static String CATEGORY_TECHNOLOGY_AND_COMPUTING__WINDOWS = "IAB19-36";

    public final static String CATEGORY_TRAVEL = "IAB20";
    public final static String CATEGORY_TRAVEL__ADVENTURE_TRAVEL = "IAB20-1";
    public final static String CATEGORY_TRAVEL__AFRICA = "IAB20-2";
    public final static String CATEGORY_TRAVEL__AIR_TRAVEL = "IAB20-3";
    public final static String CATEGORY_TRAVEL__AUSTRALIA_AND_NEW_ZEALAND = "IAB20-4";
    public final static String CATEGORY_TRAVEL__BED_AND_BREAKFASTS = "IAB20-5";
    public final static String CATEGORY_TRAVEL__BUDGET_TRAVEL = "IAB20-6";
    public final static String CATEGORY_TRAVEL__BUSINESS_TRAVEL = "IAB20-7";
    public final static String CATEGORY_TRAVEL__BY_US_LOCALE = "IAB20-8";
    public final static String CATEGORY_TRAVEL__CAMPING = "IAB20-9";
    public final static String CATEGORY_TRAVEL__CANADA = "IAB20-10";
    public final static String CATEGORY_TRAVEL__CARIBBEAN = "IAB20-11";
    public final static String CATEGORY_TRAVEL__CRUISES = "IAB20-12";
    public final static String CATEGORY_TRAVEL__EASTERN_EUROPE = "IAB20-13";
    public final static String CATEGORY_TRAVEL__EUROPE = "IAB20-14";
    public final static String CATEGORY_TRAVEL__FRANCE = "IAB20-15";
    public final static String CATEGORY_TRAVEL__GREECE = "IAB20-16";
    public final static String CATEGORY_TRAVEL__HONEYMOONS_OR_GETAWAYS = "IAB20-17";
    public final static String CATEGORY_TRAVEL__HOTELS = "IAB20-18";
    public final static String CATEGORY_TRAVEL__ITALY = "IAB20-19";
    public final static String CATEGORY_TRAVEL__JAPAN = "IAB20-20";
    public final static String CATEGORY_TRAVEL__MEXICO_AND_CENTRAL_AMERICA = "IAB20-21";
    public final static String CATEGORY_TRAVEL__NATIONAL_PARKS = "IAB20-22";
    public final static String CATEGORY_TRAVEL__SOUTH_AMERICA = "IAB20-23";
    public final static String CATEGORY_TRAVEL__SPAS = "IAB20-24";
    public final static String CATEGORY_TRAVEL__THEME_PARKS = "IAB20-25";
    public final static String CATEGORY_TRAVEL__TRAVELING_WITH_KIDS = "IAB20-26";
    public final static String CATEGORY_TRAVEL__UNITED_KINGDOM = "IAB20-27";

    /**
     * A single code with no subcategories.
     */
    public final static String CATEGORY_UNCATEGORIZED = "IAB24";

    /**
     * Single-letter codes produced by convertGender and read by convertGenderBack. GENDER_OTHER
     * has no mapping in either method, so a caller must put it under PSM_USER_GENDER directly.
     */
    public final static String GENDER_MALE = "M";
    public final static String GENDER_FAMALE = "F";
    public final static String GENDER_OTHER = "O";

    /**
     * Written as the carrier name when the connection is wifi, in place of asking AdsManager for a
     * cellular carrier.
     */
    private final static String CARRIER_WIFI = "WIFI";

    /**
     * Codes written under PSM_DEVICE_CONNECTION_TYPE after translating AdsManager's numbering. "1"
     * is not among them, so AdsManager's wifi code 1 is written as "2".
     */
    private final static String CONNECTION_TYPE_UNKNOWN = "0";
    private final static String CONNECTION_TYPE_WIFI = "2";
    private final static String CONNECTION_TYPE_CELLULAR_UNKNOWN = "3";
    private final static String CONNECTION_TYPE_CELLULAR_2G = "4";
    private final static String CONNECTION_TYPE_CELLULAR_3G = "5";
    private final static String CONNECTION_TYPE_CELLULAR_4G = "6";

    /**
     * Chosen from the screen size class in updateCachedValuesIfNeeded: large and extra-large
     * screens count as tablets, and every other size counts as a phone.
     */
    private final static String DEVICE_TYPE_PHONE = "4";
    private final static String DEVICE_TYPE_TABLET = "5";

    /**
     * "1" is used when AdsManager returned a Location. Otherwise "2" is used when the telephony
     * country is non-empty, and "3" when the country had to come from the device locale.
     */
    private final static String GEO_TYPE_GPS_OR_LOCATION_SERVICE = "1";
    private final static String GEO_TYPE_IP_ADDRESS = "2";
    private final static String GEO_TYPE_USER_PROVIDED = "3";

    /**
     * Keys that addTargetParams writes itself. They are private because callers are not expected
     * to supply them, yet conversion reads every one of them back into a typed field except
     * PSM_DEVICE_JS.
     */
    private final static String PSM_APP_VERSION = "psm_app_version";
    private final static String PSM_DEVICE_USER_AGENT = "psm_device_user_agent";
    private final static String PSM_DEVICE_TYPE = "psm_device_type";
    private final static String PSM_DEVICE_MAKE = "psm_device_make";
    private final static String PSM_DEVICE_MODEL = "psm_device_model";
    private final static String PSM_DEVICE_OS = "psm_device_os";
    private final static String PSM_DEVICE_OS_VERSION = "psm_device_os_version";
    private final static String PSM_DEVICE_HARDWARE_VERSION = "psm_device_hardware_version";
    private final static String PSM_DEVICE_HEIGHT = "psm_device_height";
    private final static String PSM_DEVICE_WIDTH = "psm_device_width";
    private final static String PSM_DEVICE_PPI = "psm_device_ppi";
    private final static String PSM_DEVICE_PX_RATIO = "psm_device_px_ratio";
    private final static String PSM_DEVICE_JS = "psm_device_js";
    private final static String PSM_DEVICE_LANGUAGE = "psm_device_language";
    private final static String PSM_DEVICE_CARRIER = "psm_device_carrier";
    private final static String PSM_DEVICE_CONNECTION_TYPE = "psm_device_connection_type";
    private final static String PSM_DEVICE_IFA = "psm_device_ifa";
    private final static String PSM_DEVICE_LIMIT_AD_TRACKING = "psm_device_limit_ad_tracking";
    private final static String PSM_USER_ID = "psm_user_id";
    private final static String PSM_GEO_LATITUDE = "psm_geo_latitude";
    private final static String PSM_GEO_LONGITUDE = "psm_geo_longitude";
    private final static String PSM_GEO_TYPE = "psm_geo_type";
    private final static String PSM_GEO_COUNTRY = "psm_geo_country";
    private final static String PSM_GEO_REGION = "psm_geo_region";
    private final static String PSM_GEO_CITY = "psm_geo_city";
    private final static String PSM_GEO_ZIP = "psm_geo_zip";
    private final static String PSM_REQUEST_ID = "psm_request_id";
    private final static String PSM_DISPLAY_MANAGER = "psm_display_manager";
    private final static String PSM_DISPLAY_MANAGER_VERSION = "psm_display_manager_version";

    /**
     * Lazily filled display cache. Each field starts null and is set on the first
     * updateCachedValuesIfNeeded call; after that the same strings are reused for every request
     * without querying the display again. deviceType is checked on its own, and the other four are
     * checked as a group.
     */
    private static String deviceType = null;
    private static String height = null;
    private static String width = null;
    private static String ppi = null;
    private static String pxRatio = null;

    /**
     * Public keys that callers may place in the map themselves; addTargetParams never writes them.
     * PSM_TEST is parsed as an integer into requestTest.
     */
    public final static String PSM_TEST = "psm_test";

    /**
     * The two category keys take comma-separated codes and are split into lists, while
     * PSM_APP_KEYWORDS is copied as one unsplit string.
     */
    public final static String PSM_APP_SECTION_CATEGORIES = "psm_app_section_categories";
    public final static String PSM_APP_PAGE_CATEGORIES = "psm_app_page_categories";
    public final static String PSM_APP_KEYWORDS = "psm_app_keywords";

    /**
     * Episode, video quality, context, QAG rating, live stream, source relationship, length and
     * embeddable are parsed as integers and become null if the text is not a whole number. Every
     * other content key is copied as a string, and the producer and content category keys are also
     * split on commas.
     */
    public final static String PSM_CONTENT_ID = "psm_content_id";
    public final static String PSM_CONTENT_EPISODE = "psm_content_episode";
    public final static String PSM_CONTENT_TITLE = "psm_content_title";
    public final static String PSM_CONTENT_SERIES = "psm_content_series";
    public final static String PSM_CONTENT_SEASON = "psm_content_season";
    public final static String PSM_CONTENT_PRODUCER_ID = "psm_content_producer_id";
    public final static String PSM_CONTENT_PRODUCER_NAME = "psm_content_producer_name";
    public final static String PSM_CONTENT_PRODUCER_CATEGORIES = "psm_content_producer_categories";
    public final static String PSM_CONTENT_PRODUCER_DOMAIN = "psm_content_producer_domain";
    public final static String PSM_CONTENT_URL = "psm_content_url";
    public final static String PSM_CONTENT_CATEGORIES = "psm_content_categories";
    public final static String PSM_CONTENT_VIDEO_QUALITY = "psm_content_video_quality";
    public final static String PSM_CONTENT_CONTEXT = "psm_content_context";
    public final static String PSM_CONTENT_RATING = "psm_content_rating";
    public final static String PSM_CONTENT_USER_RATING = "psm_content_user_rating";
    public final static String PSM_CONTENT_QAG_MEDIA_RATING = "psm_content_qag_media_rating";
    public final static String PSM_CONTENT_KEYWORDS = "psm_content_keywords";
    public final static String PSM_CONTENT_LIVE_STREAM = "psm_content_live_stream";
    public final static String PSM_CONTENT_SOURCE_RELATIONSHIP = "psm_content_source_relationship";
    public final static String PSM_CONTENT_LENGTH = "psm_content_length";
    public final static String PSM_CONTENT_LANGUAGE = "psm_content_language";
    public final static String PSM_CONTENT_EMBEDDABLE = "psm_content_embeddable";

    /**
     * Year of birth is parsed to an integer. Gender is copied as given, so either a convertGender
     * result or one of the GENDER_ constants fits there.
     */
    public final static String PSM_USER_YEAR_OF_BIRTH = "psm_year_of_birth";
    public final static String PSM_USER_GENDER = "psm_user_gender";
    public final static String PSM_USER_KEYWORDS = "psm_user_keywords";

    /**
     * Parsed to an integer into regsCoppa, so YES or NO fits as its value.
     */
    public final static String PSM_REGS_COPPA = "psm_regs_coppa";

    /**
     * Fills the static display cache from the given Context. Only missing values are computed, so
     * the first call does the system lookups and later calls only run the null checks.
     * addTargetParams calls this before writing to the map, so every cached string is already set
     * when it is read.
     */
    private static void updateCachedValuesIfNeeded(Context context) {
        if (deviceType == null) {
            // screenLayout packs several layout fields into one int. Masking with
            // SCREENLAYOUT_SIZE_MASK keeps only the size class, so the switch compares against the
            // size constants alone; a large screen with other layout bits set still matches
            // SCREENLAYOUT_SIZE_LARGE after the mask.
            int screenLayout = context.getResources().getConfiguration().screenLayout;
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
            switch (screenLayout) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    deviceType = DEVICE_TYPE_TABLET;
                    break;
                // Small, normal and undefined size classes all land here and are reported as
                // phones.
                default:
                    deviceType = DEVICE_TYPE_PHONE;
                    break;
            }
        }
        // All four metrics are recomputed if any one is missing, since they come from a single
        // DisplayMetrics read and should stay consistent with each other.
        if (height == null || width == null ||
                ppi == null || pxRatio == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // getMetrics fills the DisplayMetrics object passed to it in place rather than
            // returning a new one.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // Pixel sizes are stored as decimal strings, so a width of 1080 becomes "1080", which
            // conversion later parses back with tryParseInt.
            height = String.valueOf(displayMetrics.heightPixels);
            width = String.valueOf(displayMetrics.widthPixels);
            // Takes the smaller of the horizontal and vertical densities and truncates toward
            // zero, so xdpi 403.4 and ydpi 400.9 give "400".
            ppi = String.valueOf((int) Math.min(displayMetrics.xdpi, displayMetrics.ydpi));
            // density is the logical scale factor as a float, so 2.625 is stored as "2.625" and
            // later parsed with tryParseFloat into devicePxRatio.
            pxRatio = String.valueOf(displayMetrics.density);
        }
    }

    /**
     * Returns the parsed value, or null when the text is not a valid decimal integer: "12" gives
     * 12, while "12.5" or "abc" give null. Conversion relies on this to assign null to a numeric
     * field instead of aborting the whole loop with an exception.
     */
    private static Integer tryParseInt(final String value) {
        Integer result = null;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Same contract as tryParseInt but for floats: "1.5" gives 1.5f and "x" gives null. Only
     * NumberFormatException is caught.
     */
    private static Float tryParseFloat(final String value) {
        Float result = null;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Double variant used for latitude and longitude. addTargetParams produces those strings with
     * String.valueOf(double), so they parse back to exactly the same value.
     */
    private static Double tryParseDouble(final String value) {
        Double result = null;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Converts a two-letter country code to its three-letter form by building a Locale that has
     * only a country, so "US" gives "USA". It returns null for null input, and also when the
     * Locale has no three-letter code and getISO3Country throws MissingResourceException.
     */
    private static String getISO3Country(final String isoCountryCode2) {
        if (isoCountryCode2 == null) {
            return null;
        }
        try {
            return new Locale("", isoCountryCode2).getISO3Country();
        } catch (MissingResourceException ignored) {
            return null;
        }
    }

    /**
     * Adds app, device, network, advertising and location parameters to extras, replacing any
     * entry already stored under the same key. Several values are written twice: once under a psm_
     * key that conversion maps to a field, and once under a short key such as "ua", "lat" or
     * "gpid" that conversion passes on in otherParams. Entries are only added, never removed, so a
     * map reused across calls keeps values from earlier calls for keys that this call skips, such
     * as carrier or location.
     */
    static void addTargetParams(Context context, final SimpleArrayMap<String, String> extras) {
        // Must run first, because the puts below read deviceType, height, width, ppi and pxRatio
        // straight from the static cache.
        updateCachedValuesIfNeeded(context);

        AdsManager adsManager = AdsManager.from(context);

        // A new random UUID string on every call, stored under both the psm_ key that becomes
        // requestId and the pass-through key "requestID".
        final String requestId = UUID.randomUUID().toString();
        extras.put(PSM_REQUEST_ID, requestId);
        extras.put("requestID", requestId);

        // Platform name and SDK version are fixed literals. Each goes under a pass-through key and
        // under the psm_ key that becomes impDisplayManager or impDisplayManagerVersion.
        final String displayManager = "AndroidPSMSDK";
        extras.put("sdk_platform", displayManager);
        extras.put(PSM_DISPLAY_MANAGER, displayManager);
        final String displayManagerVersion = "6.0.0";
        extras.put("sdk_version", displayManagerVersion);
        extras.put(PSM_DISPLAY_MANAGER_VERSION, displayManagerVersion);
        extras.put(PSM_APP_VERSION, adsManager.getAppVersion());

        // The same user agent feeds deviceUserAgent through its psm_ key and otherParams through
        // "ua".
        final String userAgent = adsManager.getUserAgent();
        extras.put(PSM_DEVICE_USER_AGENT, userAgent);
        extras.put("ua", userAgent);
        // deviceType is never null here because updateCachedValuesIfNeeded always assigns it, so
        // String.valueOf yields "4" or "5".
        extras.put(PSM_DEVICE_TYPE, String.valueOf(deviceType));
        // Make, model, OS version and hardware are read from Build on every call rather than
        // cached.
        extras.put(PSM_DEVICE_MAKE, Build.MANUFACTURER);
        extras.put(PSM_DEVICE_MODEL, Build.MODEL);
        extras.put(PSM_DEVICE_OS, "Android");
        extras.put(PSM_DEVICE_OS_VERSION, Build.VERSION.RELEASE);
        extras.put(PSM_DEVICE_HARDWARE_VERSION, Build.HARDWARE);
        extras.put(PSM_DEVICE_HEIGHT, height);
        extras.put(PSM_DEVICE_WIDTH, width);
        extras.put(PSM_DEVICE_PPI, ppi);
        extras.put(PSM_DEVICE_PX_RATIO, pxRatio);

        extras.put(PSM_DEVICE_LANGUAGE, adsManager.getDeviceLanguage());

        // AdsManager connection type codes: 1 wifi, 3 cellular unknown, 4 2G, 5 3G, 6 4G
        int connectionType = adsManager.getConnectionType();
        // Translates AdsManager's numbering into the codes written to the map. Only 1 changes
        // digits (to "2"), codes 3 to 6 keep the same digits, and any other code, such as 0 or 2,
        // becomes CONNECTION_TYPE_UNKNOWN.
        switch (connectionType) {
            case 1:
                extras.put(PSM_DEVICE_CONNECTION_TYPE, CONNECTION_TYPE_WIFI);
                break;
            case 3:
                extras.put(PSM_DEVICE_CONNECTION_TYPE, CONNECTION_TYPE_CELLULAR_UNKNOWN);
                break;
            case 4:
                extras.put(PSM_DEVICE_CONNECTION_TYPE, CONNECTION_TYPE_CELLULAR_2G);
                break;
            case 5:
                extras.put(PSM_DEVICE_CONNECTION_TYPE, CONNECTION_TYPE_CELLULAR_3G);
                break;
            case 6:
                extras.put(PSM_DEVICE_CONNECTION_TYPE, CONNECTION_TYPE_CELLULAR_4G);
                break;
            default:
                extras.put(PSM_DEVICE_CONNECTION_TYPE, CONNECTION_TYPE_UNKNOWN);
        }
        // Reads back the value just written. Every branch above puts one, so the String switch
        // never sees null. Wifi gets the fixed "WIFI" carrier and any cellular code asks
        // AdsManager for the carrier name. CONNECTION_TYPE_UNKNOWN matches no case, so no carrier
        // key is added for it.
        switch (extras.get(PSM_DEVICE_CONNECTION_TYPE)) {
            case CONNECTION_TYPE_WIFI:
                extras.put(PSM_DEVICE_CARRIER, CARRIER_WIFI);
                break;
            case CONNECTION_TYPE_CELLULAR_UNKNOWN:
            case CONNECTION_TYPE_CELLULAR_2G:
            case CONNECTION_TYPE_CELLULAR_3G:
            case CONNECTION_TYPE_CELLULAR_4G:
                extras.put(PSM_DEVICE_CARRIER, adsManager.getCarrier());
                break;
        }

        // When AdsManager has no advertising info, none of the five id and tracking keys is
        // written. Otherwise the same id fills "gpid", the device IFA and the user id.
        AdvertisingIdClient.Info advertisingInfo = adsManager.getAdvertisingInfo();
        if (advertisingInfo != null) {
            extras.put("gpid", advertisingInfo.getId());
            extras.put(PSM_DEVICE_IFA, advertisingInfo.getId());
            extras.put(PSM_USER_ID, advertisingInfo.getId());
            // The two tracking keys carry opposite senses. With limit ad tracking on, "ate" is "0"
            // and PSM_DEVICE_LIMIT_AD_TRACKING is YES; with it off, they are "1" and NO.
            extras.put("ate", advertisingInfo.isLimitAdTrackingEnabled() ? "0" : "1");
            extras.put(PSM_DEVICE_LIMIT_AD_TRACKING, advertisingInfo.isLimitAdTrackingEnabled() ? YES : NO);
        }

        // Always written as YES. Conversion has no case for this key, so it ends up in
        // otherParams.
        extras.put(PSM_DEVICE_JS, YES);

        // A present Location marks the geo type as "1" and adds latitude and longitude under both
        // short and psm_ keys. The address fields need a second lookup and are added only when
        // both the location and the address exist.
        Location location = adsManager.getLocation();
        if (location != null) {
            extras.put(PSM_GEO_TYPE, GEO_TYPE_GPS_OR_LOCATION_SERVICE);

            String latitude = String.valueOf(location.getLatitude());
            extras.put("lat", latitude);
            extras.put(PSM_GEO_LATITUDE, latitude);

            String longitude = String.valueOf(location.getLongitude());
            extras.put("long", longitude);
            extras.put(PSM_GEO_LONGITUDE, longitude);

            // Address getters may return null for fields the lookup did not resolve; such null
            // values are stored as they are and skipped at conversion.
            Address address = adsManager.getAddress();
            if (address != null) {
                // getISO3Country can return null here, for a missing or unknown code, and put
                // still creates the key with a null value. containsKey below is then true, so the
                // telephony fallback does not run, and conversion skips the null value.
                extras.put(PSM_GEO_COUNTRY, getISO3Country(address.getCountryCode()));
                extras.put(PSM_GEO_REGION, address.getAdminArea());
                extras.put(PSM_GEO_CITY, address.getLocality());
                extras.put(PSM_GEO_ZIP, address.getPostalCode());
            }
        }

        // Runs only when no address was resolved, either because there was no Location or because
        // getAddress returned null. The country comes from telephony first and from the device
        // locale when that is null or empty; for example, telephony "" with locale "FR" stores
        // "FRA".
        if (!extras.containsKey(PSM_GEO_COUNTRY)) {
            String country = adsManager.getCountryFromTelephonyService();
            String isoCountry = country;
            if (country == null || country.isEmpty()) {
                isoCountry = adsManager.getCountryFromDeviceLocale();
            }
            // getISO3Country also returns null when both sources gave null, which leaves the
            // country key present but empty for conversion.
            extras.put(PSM_GEO_COUNTRY, getISO3Country(isoCountry));

            // The geo type is set here only when no Location set it earlier, so a device with a
            // Location but no Address keeps type "1" while its country still comes from this
            // fallback. The choice tests the telephony value, not isoCountry, so a country taken
            // from the locale is always marked GEO_TYPE_USER_PROVIDED.
            if (!extras.containsKey(PSM_GEO_TYPE)) {
                if (country == null || country.isEmpty()) {
                    extras.put(PSM_GEO_TYPE, GEO_TYPE_USER_PROVIDED);
                } else {
                    extras.put(PSM_GEO_TYPE, GEO_TYPE_IP_ADDRESS);
                }
            }
        }
    }

    /**
     * Builds a new PsmAdParameters from the map without changing the map. Keys in a SimpleArrayMap
     * are unique, so each field is assigned at most once. Entries with a null or empty value are
     * skipped entirely, which leaves those fields as PsmAdParameters initialised them.
     */
    static PsmAdParameters convertToPsmAdParameters(final SimpleArrayMap<String, String> extras) {
        PsmAdParameters psmAdParameters = new PsmAdParameters();

        // Index-based walk using keyAt and valueAt, which SimpleArrayMap provides in place of an
        // iterator.
        for (int i = 0; i < extras.size(); ++i) {
            String value = extras.valueAt(i);
            // TextUtils.isEmpty is true for both null and "", so a null country from
            // getISO3Country, or a null Address field, never reaches the switch.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // Keys written by addTargetParams and the public key constants each have a case here,
            // except PSM_DEVICE_JS and the short duplicate keys, which reach default.
            switch (extras.keyAt(i)) {
                case PSM_TEST:
                    // A non-numeric test flag such as "yes" leaves requestTest null rather than
                    // failing the conversion.
                    psmAdParameters.requestTest = tryParseInt(value);
                    break;
                case PSM_APP_SECTION_CATEGORIES:
                    // TextUtils.split cuts at each comma without trimming, so "IAB1, IAB2" yields
                    // "IAB1" and " IAB2". addAll appends them to the list the new PsmAdParameters
                    // already holds.
                    psmAdParameters.appSectionCategories.addAll(Arrays.asList(TextUtils.split(value, ",")));
                    break;
                case PSM_APP_PAGE_CATEGORIES:
                    psmAdParameters.appPageCategories.addAll(Arrays.asList(TextUtils.split(value, ",")));
                    break;
                case PSM_APP_VERSION:
                    psmAdParameters.appVersion = value;
                    break;
                case PSM_APP_KEYWORDS:
                    psmAdParameters.appKeywords = value;
                    break;
                case PSM_CONTENT_ID:
                    psmAdParameters.contentId = value;
                    break;
                case PSM_CONTENT_EPISODE:
                    // tryParseInt assigns null when the value is not a whole number, so an episode
                    // given as "S01E02" becomes null.
                    psmAdParameters.contentEpisode = tryParseInt(value);
                    break;
                case PSM_CONTENT_TITLE:
                    psmAdParameters.contentTitle = value;
                    break;
                case PSM_CONTENT_SERIES:
                    psmAdParameters.contentSeries = value;
                    break;
                case PSM_CONTENT_SEASON:
                    // Season is kept as text, unlike episode, so values such as "S01" survive
                    // unchanged.
                    psmAdParameters.contentSeason = value;
                    break;
                case PSM_CONTENT_PRODUCER_ID:
                    psmAdParameters.contentProducerId = value;
                    break;
                case PSM_CONTENT_PRODUCER_NAME:
                    psmAdParameters.contentProducerName = value;
                    break;
                case PSM_CONTENT_PRODUCER_CATEGORIES:
                    // Split the same way as the app category keys, so the same comma rules apply.
                    psmAdParameters.contentProducerCategories.addAll(Arrays.asList(TextUtils.split(value, ",")));
                    break;
                case PSM_CONTENT_PRODUCER_DOMAIN:
                    psmAdParameters.contentProducerDomain = value;
                    break;
                case PSM_CONTENT_URL:
                    psmAdParameters.contentUrl = value;
                    break;
                case PSM_CONTENT_CATEGORIES:
                    psmAdParameters.contentCategories.addAll(Arrays.asList(TextUtils.split(value, ",")));
                    break;
                case PSM_CONTENT_VIDEO_QUALITY:
                    // Video quality, context and QAG rating take the numeric strings defined near
                    // the top of this class, such as VIDEO_QUALITY_PROSUMER "2", which parse to 2.
                    psmAdParameters.contentVideoQuality = tryParseInt(value);
                    break;
                case PSM_CONTENT_CONTEXT:
                    psmAdParameters.contentContext = tryParseInt(value);
                    break;
                case PSM_CONTENT_RATING:
                    psmAdParameters.contentRating = value;
                    break;
                case PSM_CONTENT_USER_RATING:
                    psmAdParameters.contentUserRating = value;
                    break;
                case PSM_CONTENT_QAG_MEDIA_RATING:
                    psmAdParameters.contentQagMediaRating = tryParseInt(value);
                    break;
                case PSM_CONTENT_KEYWORDS:
                    psmAdParameters.contentKeywords = value;
                    break;
                case PSM_CONTENT_LIVE_STREAM:
                    psmAdParameters.contentLiveStream = tryParseInt(value);
                    break;
                case PSM_CONTENT_SOURCE_RELATIONSHIP:
                    psmAdParameters.contentSourceRelationship = tryParseInt(value);
                    break;
                case PSM_CONTENT_LENGTH:
                    psmAdParameters.contentLength = tryParseInt(value);
                    break;
                case PSM_CONTENT_LANGUAGE:
                    psmAdParameters.contentLanguage = value;
                    break;
                case PSM_CONTENT_EMBEDDABLE:
                    psmAdParameters.contentEmbeddable = tryParseInt(value);
                    break;
                case PSM_GEO_ZIP:
                    psmAdParameters.geoZip = value;
                    break;
                case PSM_GEO_TYPE:
                    // The geo type written by addTargetParams is "1", "2" or "3" and parses to the
                    // matching integer.
                    psmAdParameters.geoType = tryParseInt(value);
                    break;
                case PSM_GEO_REGION:
                    psmAdParameters.geoRegion = value;
                    break;
                case PSM_GEO_LONGITUDE:
                    // Longitude and latitude use tryParseDouble, so "52.52" becomes 52.52 and
                    // anything unparseable becomes null.
                    psmAdParameters.geoLongitude = tryParseDouble(value);
                    break;
                case PSM_GEO_LATITUDE:
                    psmAdParameters.geoLatitude = tryParseDouble(value);
                    break;
                case PSM_GEO_COUNTRY:
                    // The country is stored as given; addTargetParams supplies the three-letter
                    // form from getISO3Country.
                    psmAdParameters.geoCountry = value;
                    break;
                case PSM_GEO_CITY:
                    psmAdParameters.geoCity = value;
                    break;
                case PSM_DEVICE_USER_AGENT:
                    psmAdParameters.deviceUserAgent = value;
                    break;
                case PSM_DEVICE_LIMIT_AD_TRACKING:
                    // YES or NO from addTargetParams parses to 1 or 0.
                    psmAdParameters.deviceLimitAdTracking = tryParseInt(value);
                    break;
                case PSM_DEVICE_TYPE:
                    // The cached device type "4" or "5" parses to 4 or 5.
                    psmAdParameters.deviceType = tryParseInt(value);
                    break;
                case PSM_DEVICE_MAKE:
                    psmAdParameters.deviceMake = value;
                    break;
                case PSM_DEVICE_MODEL:
                    psmAdParameters.deviceModel = value;
                    break;
                case PSM_DEVICE_OS:
                    psmAdParameters.deviceOs = value;
                    break;
                case PSM_DEVICE_OS_VERSION:
                    psmAdParameters.deviceOsVersion = value;
                    break;
                case PSM_DEVICE_HARDWARE_VERSION:
                    psmAdParameters.deviceHardwareVersion = value;
                    break;
                case PSM_DEVICE_PPI:
                    // PPI, height and width were written by updateCachedValuesIfNeeded as integer
                    // strings, so they parse back without loss.
                    psmAdParameters.devicePpi = tryParseInt(value);
                    break;
                case PSM_DEVICE_HEIGHT:
                    psmAdParameters.devicePixelsHeight = tryParseInt(value);
                    break;
                case PSM_DEVICE_WIDTH:
                    psmAdParameters.devicePixelsWidth = tryParseInt(value);
                    break;
                case PSM_DEVICE_PX_RATIO:
                    // Parsed as a float, so "2.625" becomes 2.625f.
                    psmAdParameters.devicePxRatio = tryParseFloat(value);
                    break;
                case PSM_DEVICE_LANGUAGE:
                    psmAdParameters.deviceLanguage = value;
                    break;
                case PSM_DEVICE_CARRIER:
                    psmAdParameters.deviceCarrier = value;
                    break;
                case PSM_DEVICE_CONNECTION_TYPE:
                    // The translated connection code, for example "5", becomes 5; a missing value
                    // never reaches here because addTargetParams always writes one.
                    psmAdParameters.deviceConnectionType = tryParseInt(value);
                    break;
                case PSM_DEVICE_IFA:
                    psmAdParameters.deviceIfa = value;
                    break;
                case PSM_USER_ID:
                    psmAdParameters.userId = value;
                    break;
                case PSM_USER_YEAR_OF_BIRTH:
                    // Year of birth must be a plain integer string such as "1990"; anything else
                    // becomes null.
                    psmAdParameters.userYearOfBirth = tryParseInt(value);
                    break;
                case PSM_USER_GENDER:
                    psmAdParameters.userGender = value;
                    break;
                case PSM_USER_KEYWORDS:
                    psmAdParameters.userKeywords = value;
                    break;
                case PSM_REGS_COPPA:
                    psmAdParameters.regsCoppa = tryParseInt(value);
                    break;
                case PSM_DISPLAY_MANAGER_VERSION:
                    psmAdParameters.impDisplayManagerVersion = value;
                    break;
                case PSM_DISPLAY_MANAGER:
                    psmAdParameters.impDisplayManager = value;
                    break;
                case PSM_REQUEST_ID:
                    psmAdParameters.requestId = value;
                    break;
                // "olaID" and "as" are matched as literal keys that have no constant in this
                // class.
                case "olaID":
                    psmAdParameters.olaId = value;
                    break;
                case "as":
                    psmAdParameters.spaceId = value;
                    // the space id is passed on with the other params as well
                default:
                    // Every key without its own case is copied unchanged, including "requestID",
                    // "sdk_platform", "sdk_version", "ua", "gpid", "ate", "lat", "long" and
                    // PSM_DEVICE_JS from addTargetParams, and "as" through the case above.
                    psmAdParameters.otherParams.put(extras.keyAt(i), value);
            }
        }

        return psmAdParameters;
    }


    /**
     * Maps "male" or "m" to GENDER_MALE, and "female" or "f" to GENDER_FAMALE. Matching is exact
     * and case-sensitive, so "Male" or "M" return null, as do null and any other text.
     */
    static String convertGender(final String value) {
        if ("male".equals(value) || "m".equals(value)) {
            return GENDER_MALE;
        } else if ("female".equals(value) || "f".equals(value)) {
            return GENDER_FAMALE;
        } else {
            return null;
        }
    }

    /**
     * Inverse of convertGender for the two codes it produces, returning the short lowercase forms.
     * GENDER_OTHER, null and anything else give null, so convertGender(convertGenderBack(x))
     * returns x only for "M" and "F".
     */
    static String convertGenderBack(final String psmGender) {
        if (GENDER_MALE.equals(psmGender)) {
            return "m";
        } else if (GENDER_FAMALE.equals(psmGender)) {
            return "f";
        } else {
            return null;
        }
    }
}
