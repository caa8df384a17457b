package com.cysario.baconreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cysario.baconreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleDemo";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "5.9.5.1";
  public static final boolean IS_PRO = false;
  public static final String TEMP_FILE_PROVIDER = "_demo";
  public static final String CONFIG_URI_NSFW = "/advrts2019/baconreader_android_nsfw_v2.json";
  public static final String CONFIG_URI_SFW = "/advrts2019/baconreader_android_sfw_v2.json";
  public static final String SVN_VERSION = "1226";
  public static final String distributor = "GoogleMarket";
  public static final String pricePolicy = "";
  public static final String FLAVOR_distributor = "google";
  public static final String FLAVOR_version = "demo";
}
