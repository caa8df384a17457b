/*
 * Defines a fixed vocabulary of analytics strings: event names for screens, clicks, settings, ads,
 * errors and submissions, plus the parameter keys and values that go with them, such as "state",
 * "enabled", "Source" and "placement". Nothing here sends data. The strings matter only where they
 * are handed to a logging call, such as FlurryHelper.logEvent in this package, which takes an
 * event name and a String-to-String parameter map. Values are case-sensitive and mix styles, for
 * example "Page_view_detail", "Click_On_Search" and "ad_requested". A new name must therefore be
 * written out exactly rather than derived from its constant's name.
 */
package com.cysario.baconreader.analytics;

/**
 * Holds only static constants and no methods, so members are read as Events.NAME. The implicit
 * public constructor allows instances, but they would carry no state.
 */
public class Events {
    /**
     * All constants form one declaration: each entry ends with a comma and only the last ends with
     * the semicolon, so a new entry must keep that pattern. Every value is a compile-time
     * constant, which Java inlines into the classes that read it, so a changed string takes effect
     * in those classes only after they are recompiled. Some values repeat;
     * EVENT_LABEL_STATE_ENABLED and PARAM_ENABLED are both "enabled". When checking for clashes,
     * compare values rather than names.
     */
    public static final String
        // Page Event
        PAGE_VIEW_DETAIL_EVENT = "Page_view_detail",
        PAGE_VIEW_LIST_EVENT = "Page_view_list",
        PAGE_VIEW_PROFILE_EVENT = "Page_view_profile",
        PAGE_VIEW_SIDEBAR_MOD_EVENT = "Page_view_sidebar_mod",
        PAGE_VIEW_SIDEBAR_EVENT = "Page_view_sidebar",

        // Event Behavior // Event Action
        SLIDE_SHOW_VIEW = "Slideshow_View",
        LIST_VIEW = "List_View",
        CARD_VIEW = "Card_View",
        DETAIL_VIEW = "Detail_View",

        // Event Behavior // Event Action
        OPEN_SIDEBAR_LONG_CLICK = "Open_sidebar_on_long_click",
        OPEN_SIDEBAR_FROM_ACTIONBAR = "Open_sidebar_from_actionbar",
        OPEN_SIDEBAR_DETAIL_VIEW = "Open_sidebar_in_detail_view",
        ViewSidebar = "View_Sidebar",

        // manage subreddits event action
        MANAGE_SUBREDDITS = "Manage_subreddits",

        // add or remove friends
        EVENT_ADD_FRIEND = "add_friend",
        EVENT_REMOVE_FRIEND = "remove_friend",

        // submit event
        EVENT_PAGE_POST = "page_post",
        EVENT_PAGE_EDIT_POST = "edit_post",
        EVENT_PAGE_COMMENT_POST = "comment_post",
        EVENT_PAGE_LISTVIEW = "list_card",
        EVENT_PAGE_DETAIL_VIEW = "detail_slideshow",
        EVENT_PARAM_ATTACHMENT = "attachment",

        // Review prompt events
        REVIEW_SHOW = "Review_Show",
        REVIEW_NEED_WORK = "Review_NeedWork",
        REVIEW_LOVE_IT = "Review_LoveIt",
        REVIEW_NO_THANKS = "Review_NoThanks",
        REVIEW_MAYBE_LATER = "Review_MaybeLater",
        REVIEW_BACK = "Review_Back",

        // Click on comments
        CLICK_ON_COMMENTS = "Click_on_Comments",
        SLIDESHOW_LOAD_COMMENTS = "slideshow_load_comments",

        // Inbox
        DISABLE_ENABLE_INBOX_REPLIES = "Disable_Enable_inbox_replies",

        // Drawer Click
        DRAWER_MY_PROFILE = "Drawer_My_Profile",
        DRAWER_INBOX = "Drawer_Inbox",
        DRAWER_PREFERENCES = "Drawer_Preferences",
        DRAWER_ADD_ACCOUNT = "Drawer_Add_Account",
        DRAWER_DELETE_ACCOUNT = "Drawer_Delete_Account",
        DRAWER_LAYOUT = "Drawer_Logout",
        DRAWER_GOTO_SUB = "Drawer_Goto_Sub",
        DRAWER_GOTO_USER = "Drawer_Goto_User",
        DRAWER_PR_FRIENDS = "Drawer_Preference_Friends",
        DRAWER_PR_BLOCKED_USERS = "Drawer_Preference_Blocked_Users",
        EVENT_PREFERENCE_TAB_FRIENDS_CLICKED = "Tab_Friends",
        EVENT_PREFERENCE_TAB_BLOCKED_USERS_CLICKED = "Tab_Blocked_Users",

        EVENT_REFER_A_FRIEND = "refer_a_friend",
        EVENT_CLICK_DRAWER_SETTINGS = "Drawer_Settings",
        EVENT_CLICK_DRAWER_HELP_SUPPORT = "Drawer_HelpSupport",

        // Card Quick view
        EVENT_SETTINGS_QUICK_VIEW = "Settings_Quickview",

        // Setting adaptive image mode
        EVENT_SETTINGS_ADAPTIVE_CARDVIEW = "Settings_Event_Adaptive_Cardview",

        // Theme Name
        EVENT_EXISTING_APP_THEME = "Existing_Theme",
        EVENT_SELECTED_THEME = "Setting_App_Theme",
        EVENT_THEME_NAME = "Theme",
        EVENT_TRANSITION_TO = "TransitionTo",
        EVENT_DATA_TYPE_LINK = "Link",
        EVENT_DATA_TYPE_USERNAME = "Username",
        EVENT_LABEL_DATA = "Data",
        EVENT_LABEL_FROM = "From",

        EVENT_CLEAR_SEARCH_HISTORY = "clear_search_history_all",
        EVENT_CLEAR_SEARCH_ITEM = "clear_search_history_single",
        EVENT_EXECUTE_SEARCH = "Execute_Search",
        CLICK_ON_SEARCH = "Click_On_Search",
        // state
        EVENT_LABEL_STATE = "state",
        EVENT_LABEL_STATE_ENABLED = "enabled",
        EVENT_LABEL_STATE_DISABLED = "disabled",
        EVENT_LABEL_SOURCE = "Source",

        // set setting image storage location event
        EVENT_SETTING_IMAGE_STORAGE_LOCATION = "Setting_Image_Storage_Location",

        // extended image
        EVENT_DRAW_IMAGE_START = "draw_image_post_start",
        EVENT_DRAW_IMAGE_COMPLETE = "draw_image_post_complete",

        // EU GDPR setting selection
        KEY_EU_GDPR_SETTING_SELECTED = "EU_GDPR_Settings_selected",

        CLICK_ON_SHARE = "Click_on_ShareBaconreader",
        /** Tutorial Screen */
        TUTORIAL_PAGE_2 = "Tutorial_Page2",
        TABLET_DESIGN = "tablet_design",
        // Post click events
        CLICK_ON_POST_PICTURE = "Click_on_Post_Picture",
        CLICK_ON_POST_LINK = "Click_on_Post_Link",
        CLICK_ON_POST_SELF = "Click_on_Post_Self",
        CLICK_ON_LINK = "Click_on_Link",
        /* On Submit Screen Click */
        CLICK_ON_SUBMIT_COMMENT_SCREEN = "Enter_Submit_Comment_screen",
        CLICK_ON_DRAWER_SUBMIT_POST = "Drawer_Submit_post",
        PARAM_HELP_SCREEN = "Screen",
        /* Set Confirmation On submit screen */
        SETTING_CONFIRM_ON_SUBMIT = "setting_confirm_on_submit",
        // Submit comment
        EVENT_SUBMIT_COMMENT = "Submit_comment",
        // Clicking on sub reddit
        CLICK_ON_SUBREDDIT = "click_on_subreddit",
        // parsing error
        PARAM_PARSING_ERROR = "parsing_error",
        PARAM_RESPONSE_CODE = "response_code",
        // media url
        PARAM_URL = "url",

        // Open cardView/listView/slideshow
        OPEN_CARDVIEW = "open_to_cardview",
        OPEN_SLIDESHOW = "open_to_slideshow",
        OPEN_DETIALVIEW = "open_to_detailview",
        OPEN_LISTVIEW = "open_to_listview",

        WHATS_NEW_PRIVACY = "whats_new_privacy",

        // Ad Events
        AD_REQUESTED = "ad_requested", // Total Number of Ads Requested
        AD_RECEIVED = "ad_received", // Total Number of Ads Received
        AD_CLICKED = "ad_clicked", // Total Number of Ads Clicked
        AD_CLOSED = "ad_closed", // Total Number of Ads Closed
        AD_CHOICES = "Ad_Choices", // Total Number of Ad Choices Clicked
        AD_CONFIG_NOT_FOUND = "ad_config_not_found", // ad config not found
        AD_CONFIG_PLACEMENT_NOT_FOUND = "ad_config_placement_not_found", // placement not found in the ad config
        AD_A9_BID_REQUESTED = "ad_a9_bid_requested",
        AD_A9_BID_RECEIVED = "ad_a9_bid_received",

        // youtube red link change
        YOUTUBE_RED_LINK_CHANGE = "youtube_red_link",
        EVENT_SETTING_HIDE_BLOCKED_USER_COMMENTS = "Hide_blocked_user_comments",
        EVENT_BLOCK_USER = "block_user",
        EVENT_UNBLOCK_USER = "unblock_user",
        EVENT_SETTING_CONFIRM_ON_BLOCKING = "setting_confirm_on_blocking",
        PARAM_ENABLED = "enabled",
        KEY_VIEW_AWARDS = "View_Awards",
        KEY_HIDE_AWARDS = "Hide_Awards",
        KEY_VIEW_AWARD_Detail = "View_Award_Detail",
        EVENT_VIEW_AWARD_NAME = "award_name",
        BUY_GOLD = "buy_gold",
        GIVE_GOLD = "give_gold",
        GIVE_AWARD = "give_award",
        V8APP_WALL = "V8AppWall",
        // Ad logging for user's gold status
        AD_RECEIVE_GOLD = "ad_receive_gold",
        AD_RECEIVE_NON_GOLD = "ad_receive_non_gold",
        EVENT_SUBMIT_TEXT = "submit_text",
        EVENT_SUBMIT_LINK = "submit_link",
        EVENT_SUBMIT_IMAGE = "submit_image",
        EVENT_UNABLE_UPLOAD_ON_IMGUR = "Error_Upload_2_Imgur",
        EVENT_ERROR_GLIDE_IMAGE_LOAD = "Error_Glide_Image_Load",
        EVENT_ERROR_NO_SUFFICIENT_DATA = "Error_No_Sufficient_Data",
        EVENT_ERROR_TRANSACTION_TOO_LARGE_EXCEPTION = "Error_TransactionTooLargeException",
        EVENT_ERROR_FALLBACK_GLIDE_IMAGE_LOAD = "Error_Fallback_Glide_Image_Load",
        EVENT_SUCCESS_FALLBACK_GLIDE_IMAGE_LOAD = "Success_Fallback_Glide_Image_Load",
        EVENT_SELECT_SAVE_LOCATION_NOT_COMPLETED = "Error_Save_Location",
        EVENT_RELEASE_SAVE_LOCATION_PERSISTABLE_URI_PERMISSION = "Error_Release_Persistable_Uri",
        EVENT_REVOKE_EMAIL_ATTACHMENT_URI_PERMISSION_NOT_COMPLETED = "Error_Revoke_Email_Uri",
        EVENT_UNABLE_TO_START_DOCUMENT_TREE = "Error_Starting_Document_Provider",
        EVENT_UNABLE_TO_OPEN_DOCUMENT_FILE_FOR_SAVE = "Error_Opening_Document_File_4_Save",
        EVENT_NO_SAF_SAVE_URI = "No_SAF_Save_Uri",
        // REDGIFS errors
        REDGIFS_TOKEN_ERROR = "REDGIFS_TOKEN_ERROR",
        REDGIFS_TOKEN_REQUEST_FAILURE = "REDGIFS_TOKEN_REQUEST_FAILURE",
        EVENT_ELONGATED_IMAGE_ENABLED = "elongated_image_enabled",

        PARAM_PLACEMENT = "placement",
        PARAM_TYPE = "type",
        PARAM_APP_DISTRIBUTOR = "App_Distributor",
        PARAM_WITH_FLAIR = "with_flair",

        KEY_APP_LAUNCH_WITH = "App_Launch",

    REMOVE_AD="Remove_Ads",

    // sort type parameter
    KEY_SORT_TYPE = "sort_type",
    KEY_POST_TYPE = "post_category_type",
    KEY_PAGE_TYPE = "page_type",

    //LimitAd Event
    KEY_LIMIT_AD_TRACKING = "LimitAdTracking";

}
