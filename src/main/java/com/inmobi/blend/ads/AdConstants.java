/*
 * Shared constants for the ad code: string ad unit identifiers, a retry interval and integer theme
 * codes.
 */
package com.inmobi.blend.ads;

/**
 * Constants that represent various Ad units. Add new ad units below.
 */
public class AdConstants {
    /**
     * Each unit string is a distinct key, so renaming one changes what every user of that constant
     * sends or matches.
     */
    public static final String LISTVIEW_INFEED_1 = "list_view_infeed_1";
    public static final String LISTVIEW_INFEED_2 = "list_view_infeed_2";
    public static final String LISTVIEW_INFEED_3 = "list_view_infeed_3";
    public static final String CARDVIEW_INFEED_1 = "card_view_infeed_1";
    public static final String CARDVIEW_INFEED_2 = "card_view_infeed_2";
    public static final String CARDVIEW_INFEED_3 = "card_view_infeed_3";
    public static final String DETAIL_SWIPE_FS = "detail_swipe_fullscreen";
    public static final String DETAIL_STICKY_BANNER = "detail_sticky_banner";
    public static final String HOME_STICKY_BANNER = "home_sticky_banner";

    /**
     * Holds 5000; the unit depends on the caller that reads it.
     */
    public static final long RETRY_INTERVAL_CONSTANT = 5000;

    /**
     * Theme codes run 0 to 3 without gaps, so a new one would take 4.
     */
    public static final int LIGHT_THEME = 0;
    public static final int DARK_THEME = 1;
    public static final int BLACK_THEME = 2;
    public static final int SYSTEM_THEME = 3;
}
