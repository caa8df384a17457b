/*
 * Shared constants: intent actions, intent extra keys, preference page tags, permission request
 * codes and theme preference keys. They are kept together so that senders and receivers refer to
 * the same strings and numbers.
 */
package com.cysario.baconreader.utils;

/**
 * * * App wide common constants
 * */
public final class CBRCommonConstants {

    /**
     * Key under which the support fragment manager saves its state in an activity bundle;
     * ABRPreferencesActivity removes it to skip restoring fragments.
     */
    public static final String FRAGMENTS_TAG = "android:support:fragments";
    /**
     * Evaluates to 51,200.
     */
    public static final int MAX_BUNDLE_SIZE = 1024 * 50;
    public static final String INTENT_ACTION_USER_UNBLOCKED = "com.cysario.baconreader.action.user.unblocked";
    public static final String INTENT_ACTION_USER_BLOCKED = "com.cysario.baconreader.action.user.blocked";
    public static final String EXTRA_TYPE = "type";
    public static final String TAG_PREFERENCES = "preferences";
    public static final String EXTRA_SOURCE = "extra.source";
    public static final String EXTRA_USER_NAME = "extra.username";
    /**
     * Page tags that ABRPreferencesActivity compares with the "type" extra to choose the page
     * shown first.
     */
    public static final String TAG_PR_FRIENDS = "pr_friends";
    public static final String TAG_PR_BLOCKED_USERS = "pr_blocked_users";
    public static final String TAG_REMOVE_FRIEND = "remove_frnd";
    /**
     * Request codes are distinct so a result callback can tell the requests apart. REQ_CODE_NONE
     * (-1) fails the greater-than-zero check in DialogHelper.loginRequiredDialog, so passing it
     * starts login without expecting a result.
     */
    public static final int REQ_CODE_PERMISSION_CAMERA = 101;
    public static final int REQ_CODE_PERMISSION_GALLERY = 102;
    public static final int REQ_CODE_NONE = -1;

    public static final int REQ_CODE_PERMISSION_STORAGE = 103;
    public static final int REQ_CODE_PERMISSION_MANAGE_STORAGE = 104;
    public static final int REQ_CODE_TAKE_PERMISSION_FOR_SAVE_IMAGE = 105;
    public static final String CAMERA_CAPTURE_CACHE_FOLDER_NAME = "camera";
    public static final String KEY_PREFS_THEME_TYPE_LIGHT = "isThemeLight";
    public static final String KEY_PREFS_THEME_TYPE_DARK = "isThemeDark";
    public static final String KEY_PREFS_THEME_TYPE_BLACK = "isThemeBlack";
    public static final String KEY_PREFS_THEME_TYPE_SYSTEM = "isThemeSystem";
    public static final String KEY_POSITION = "key.position";

}
