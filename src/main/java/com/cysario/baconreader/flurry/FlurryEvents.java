/*
 * Holds only string constants and no logic; each value is a fixed name string that callers pass on
 * unchanged. Prefixes loosely group them into event names (PAGE_VIEW_, CLICK_ON_, AD_, REVIEW_,
 * DRAWER_, EVENT_) and map keys or parameter names (KEY_, PARAM_), though several KEY_ values are
 * event names themselves. Values mix casing styles, such as "Page_view_list", "Card_View" and
 * "buy_gold". Because Java string comparison is case-sensitive, each value has to be reused
 * exactly as written.
 */
package com.cysario.baconreader.flurry;

public class FlurryEvents {

    /**
     * These values pair a "Page_view_" stem with a screen name. Editing one makes later uses of
     * that name differ from earlier ones.
     */
    public static final String PAGE_VIEW_SIDEBAR_MOD_EVENT = "Page_view_sidebar_mod" ;
    public static final String PAGE_VIEW_SIDEBAR_EVENT = "Page_view_sidebar" ;
    public static final String PAGE_VIEW_LIST_EVENT= "Page_view_list";
    public static final String PAGE_VIEW_DETAIL_EVENT="Page_view_detail";
    public static final String PAGE_VIEW_PROFILE_EVENT="Page_view_profile";
    /**
     * These values name the four display modes. The OPEN_ constants further down use lower-case
     * "open_to_" forms of the same modes, so the two sets are separate strings and not aliases.
     */
    public static final String CARD_VIEW = "Card_View";
    public static final String SLIDE_SHOW_VIEW= "Slideshow_View";
    public static final String LIST_VIEW= "List_View";
    public static final String DETAIL_VIEW= "Detail_View";
    public static final String ViewSidebar= "View_Sidebar";

    /**
     * The value strings here are lower-case, unlike most neighbouring constants, and must stay
     * that way.
     */
    public static final String BUY_GOLD= "buy_gold";
    public static final String GIVE_GOLD= "give_gold";
    public static final String GIVE_AWARD= "give_award";
    public static final String TUTORIAL_PAGE_2= "Tutorial_Page2";

    /**
     * Despite the KEY_ prefix, most of these values look like event names, while KEY_POST_TYPE,
     * KEY_PAGE_TYPE and KEY_SORT_TYPE hold lower-case parameter-style keys. EVENT_VIEW_AWARD_NAME
     * breaks the pattern by holding a parameter key under an EVENT_ name.
     */
    public static final String KEY_APP_LAUNCH_WITH = "App_Launch";
    public static final String KEY_VIEW_AWARDS = "View_Awards";
    public static final String KEY_HIDE_AWARDS = "Hide_Awards";
    public static final String KEY_POST_TYPE= "post_category_type";
    public static final String KEY_PAGE_TYPE= "page_type";
    public static final String KEY_SORT_TYPE= "sort_type";
    public static final String KEY_LIMIT_AD_TRACKING= "LimitAdTracking";
    public static final String KEY_VIEW_AWARD_Detail= "View_Award_Detail";
    public static final String EVENT_VIEW_AWARD_NAME= "award_name";

    /**
     * The constant name DRAWER_LAYOUT holds the value "Drawer_Logout". The value, not the name, is
     * what callers pass on.
     */
    public static final String DISABLE_ENABLE_INBOX_REPLIES ="Disable_Enable_inbox_replies";
    public static final String MANAGE_SUBREDDITS = "Manage_subreddits";
    public static final String DRAWER_LAYOUT= "Drawer_Logout";
    public static final String DRAWER_GOTO_USER= "Drawer_Goto_User";
    public static final String DRAWER_GOTO_SUB= "Drawer_Goto_Sub";
    /**
     * The OPEN_DETIALVIEW name is spelled as it stands. Its value is "open_to_detailview", so code
     * must refer to the constant by that exact name.
     */
    public static final String OPEN_LISTVIEW = "open_to_listview";
    public static final String OPEN_CARDVIEW = "open_to_cardview";
    public static final String OPEN_SLIDESHOW = "open_to_slideshow";
    public static final String OPEN_DETIALVIEW = "open_to_detailview";
    /**
     * Click events mostly use "Click_on_" capitalisation, but CLICK_ON_SUBREDDIT is all lower-case
     * and CLICK_ON_SEARCH uses "Click_On_".
     */
    public static final String CLICK_ON_SHARE = "Click_on_ShareBaconreader";
    public static final String CLICK_ON_SUBREDDIT = "click_on_subreddit";
    public static final String CLICK_ON_POST_SELF = "Click_on_Post_Self";
    public static final String CLICK_ON_POST_PICTURE = "Click_on_Post_Picture";
    public static final String CLICK_ON_POST_LINK = "Click_on_Post_Link";
    public static final String CLICK_ON_COMMENTS = "Click_on_Comments";
    public static final String CLICK_ON_SEARCH = "Click_On_Search";
    public static final String CLICK_ON_LINK = "Click_on_Link";
    public static final String KEY_EU_GDPR_SETTING_SELECTED = "EU_GDPR_Settings_selected";
    public static final String DRAWER_ADD_ACCOUNT= "Drawer_Add_Account";
    public static final String DRAWER_DELETE_ACCOUNT= "Drawer_Delete_Account";
    public static final String DRAWER_INBOX= "Drawer_Inbox";
    public static final String DRAWER_MY_PROFILE= "Drawer_My_Profile";

    /**
     * Event for create post
     */
    public static final String PARAM_WITH_FLAIR= "with_flair";
    /**
     * These three submit events share PARAM_WITH_FLAIR above as their parameter key.
     */
    public static final String EVENT_SUBMIT_TEXT= "submit_text";
    public static final String EVENT_SUBMIT_LINK= "submit_link";
    public static final String EVENT_SUBMIT_IMAGE = "submit_image";

    public static final String TABLET_DESIGN = "tablet_design";

    /**
     * These three sidebar-opening events name different ways of reaching the same sidebar. They
     * are not interchangeable strings.
     */
    public static final String OPEN_SIDEBAR_FROM_ACTIONBAR = "Open_sidebar_from_actionbar";
    public static final String OPEN_SIDEBAR_LONG_CLICK = "Open_sidebar_on_long_click";
    public static final String OPEN_SIDEBAR_DETAIL_VIEW = "Open_sidebar_in_detail_view";
    public static final String SLIDESHOW_LOAD_COMMENTS = "slideshow_load_comments";
    /**
     * The values "list_card" and "detail_slideshow" each join two display modes under one page
     * name.
     */
    public static final String EVENT_PAGE_LISTVIEW = "list_card";
    public static final String EVENT_PAGE_DETAIL_VIEW = "detail_slideshow";

    /**
     * The review events share the "Review_" stem, and each one names a different choice.
     */
    public static final String REVIEW_SHOW= "Review_Show";
    public static final String REVIEW_LOVE_IT= "Review_LoveIt";
    public static final String REVIEW_NO_THANKS= "Review_NoThanks";
    public static final String REVIEW_NEED_WORK= "Review_NeedWork";
    public static final String REVIEW_BACK= "Review_Back";
    public static final String REVIEW_MAYBE_LATER ="Review_MaybeLater";

    /**
     * V8 App wall
     */
    public static final String V8APP_WALL= "V8AppWall";

    /**
     * Remove ads
     */
    public static final String REMOVE_AD = "Remove_Ads";

    /**
     * PARAM_ENABLED is a parameter key, not an event name; it sits next to the ad gold events.
     */
    public static final String PARAM_ENABLED= "enabled";
    public static final String AD_RECEIVE_GOLD = "ad_receive_gold";
    public static final String AD_RECEIVE_NON_GOLD = "ad_receive_non_gold";

    /**
     * Ad analytics
     */

    public static final String AD_CLOSED = "ad_closed";
    /**
     * These are parameter keys to go with the ad events around them; App_Distributor is
     * capitalised unlike the others.
     */
    public static final String PARAM_PLACEMENT = "placement";
    public static final String PARAM_URL = "url";
    public static final String PARAM_APP_DISTRIBUTOR = "App_Distributor";
    public static final String AD_RECEIVED = "ad_received";
    public static final String AD_REQUESTED = "ad_requested";
    public static final String AD_CLICKED = "ad_clicked";
    public static final String AD_CHOICES = "Ad_Choices";
    public static final String AD_A9_BID_REQUESTED = "ad_a9_bid_requested";
    public static final String AD_A9_BID_RECEIVED = "ad_a9_bid_received";
    public static final String WHATS_NEW_PRIVACY = "whats_new_privacy";

    /**
     * Ad analytics
     */
    public static final String AD_CONFIG_PLACEMENT_NOT_FOUND = "ad_config_placement_not_found";
    /**
     * The PARAM_RESPONSE_CODE and PARAM_PARSING_ERROR keys sit with the two ad config events.
     */
    public static final String AD_CONFIG_NOT_FOUND = "ad_config_not_found";
    public static final String PARAM_RESPONSE_CODE = "response_code";
    public static final String PARAM_PARSING_ERROR = "parsing_error";
}
