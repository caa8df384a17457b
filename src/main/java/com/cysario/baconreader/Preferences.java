/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, each tied to one
 * string key and a fallback used when that key is absent. Loading the class runs a static block
 * that compares the installed version name with the one stored last time; when they differ it runs
 * migrateAfterUpdate and then records the new version, so the first use of any member triggers
 * migration. Several values (auto-hide, NSFW posts, slideshow links and the four blacklists) are
 * kept in static fields after their first read and refreshed only by their own setters, so writes
 * made directly through getEditor or putString do not reach those cached values. The nested
 * WidgetPref class keeps each home-screen widget's settings under keys ending in the widget id.
 * Setters write either with commit, which blocks until stored, or with apply, which queues the
 * write.
 */
package com.cysario.baconreader;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;

import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class Preferences {
	public static final boolean RELEASE = true;
	
	/**
	 * Public key names, so code outside this class can use the same keys the front card mode
	 * getters and setters below read and write.
	 */
	public static final String FRONT_CARD_MODE = "FrontCardMode";
	public static final String IS_FRONT_VIEW_SET = "isFrontViewSet";
	
	/**
	 * Parallel to updateIntervalLengths: the index stored by setUpdateInterval selects both the
	 * title and the length, so both arrays must keep the same order and size.
	 */
	public static final String[] updateIntervalTitles = { "Never", "5 minutes", "15 minutes", "1 hour", "4 hours", "24 hours" }; 
	/**
	 * Lengths are in milliseconds, with -1 for the first entry. For example 1000 * 60 * 5 =
	 * 300,000 ms. The largest product, 86,400,000, still fits in an int before it widens to long.
	 */
	public static final long[] updateIntervalLengths = { -1, 1000 * 60 * 5, 1000 * 60 * 15, 1000 * 60 * 60, 1000 * 60 * 60 * 4, 1000 * 60 * 60 * 24 };
	
	/**
	 * Parallel to fontSizeValues by index. Unlike the interval, setFontSize stores the size
	 * itself, so the default of 16 corresponds to the third title.
	 */
	public static final String[] fontSizeTitles = { "Extra small", "Small", "Medium", "Large", "Extra Large", "Huge" };
	public static final int[] fontSizeValues = { 12, 14, 16, 20, 22, 24 };

	/**
	 * Declared above the static block, and Java runs static initializers in textual order, so this
	 * context is already set when the block calls migrateAfterUpdate, which uses it.
	 */
	private static Context appContext = BaconReader.getApplication();
	/**
	 * Set by the static block after a version change and cleared by its first reader, so the
	 * upgrade is reported only once per process.
	 */
	private static boolean firstLaunchAfterUpgrade = false;
	/**
	 * True when no version was stored before this launch, because getLastAppVersion returns an
	 * empty string when the key is absent.
	 */
	public static boolean isFreshLaunch = false;
	
	/**
	 * Every getter here goes through this, so all keys, including the per-widget ones, share the
	 * one default preferences file.
	 */
	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}
	
	/**
	 * Each call returns a new editor, so a chain of separate getEditor calls produces separate
	 * writes rather than one batch.
	 */
	public static SharedPreferences.Editor getEditor() {
		return PreferenceManager.getDefaultSharedPreferences(appContext).edit();
	}
	
	public static String getString(String key, String def) {
		return getPrefs().getString(key, def);
	}
	
	public static void putString(String key, String value) {
		getEditor().putString(key, value).commit();
	}
	
	/**
	 * A one-shot read: after an upgrade the first call returns true and resets the flag, and every
	 * later call returns false.
	 */
	public static boolean getIsFirstLaunchAfterUpdate() {
		if (firstLaunchAfterUpgrade) {
			firstLaunchAfterUpgrade = false;
			return true;
		}
		return false;
	}
	
	static {
		// Execute migration code if version changed since last app launch
		Context context = BaconReader.getApplication();
	    // Runs once, when the class is first used, so migration is done before any getter can
	    // return a value.
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        String lastVersion = Preferences.getLastAppVersion();
	        // For example, on a first install nothing is stored, lastVersion is "", and
	        // isFreshLaunch becomes true.
	        isFreshLaunch = lastVersion.isEmpty();
	        // Any difference in the version name triggers migration, not only an increase.
	        // Migration runs before the new version is stored, so migrateAfterUpdate still sees
	        // the old value. If it throws, the old version remains stored and migration runs again
	        // on the next launch.
	        if (!packageInfo.versionName.equals(lastVersion)) {
	        	Preferences.migrateAfterUpdate(lastVersion);
	        	Preferences.setLastAppVersion(packageInfo.versionName);
	        	firstLaunchAfterUpgrade = true;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        // If the package info cannot be found, no migration runs, the version is not recorded
	        // and both launch flags keep their initial false.
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Runs each version-gated block in turn, based on the sign of Utils.compareVersion between the
	 * stored version and each threshold. The blocks are independent, so one launch can apply
	 * several of them. The 4.0.1 block must come before the 4.1.0 block, because the later block
	 * reads the linkset strings the earlier one writes.
	 */
	private static void migrateAfterUpdate(String lastVersion) {
		if (! TextUtils.isEmpty(lastVersion))
			if (Utils.compareVersion(lastVersion, new int[] { 3, 9, 0 }) < 0);
		
		// A default subreddit stored as the literal "Front Page" is replaced with an empty string,
		// which is also the getter's default.
		if (Utils.compareVersion(lastVersion, new int[] { 4, 0, 0 }) < 0)
			if ("Front Page".equals(getDefaultViewSubreddit()))
				setDefaultViewSubreddit("");
		
		// This gate uses <= 0, so it also matches a compareVersion result of zero against {4, 0,
		// 1}, unlike the strict < 0 used by the other gates.
		if (Utils.compareVersion(lastVersion, new int[] { 4, 0, 1 }) <=0) {			
			
			AppWidgetManager awm = AppWidgetManager.getInstance(appContext);
			// The two widget providers get identical treatment, so a change to one loop must be
			// made to the other too.
			int[] widgets = awm.getAppWidgetIds(new ComponentName(appContext, NewsWidget.class));
			for (int widget: widgets) {
				RedditId redditId = RedditId.valueOf(WidgetPref.getSubreddit(widget));
				// The old per-widget sort and sort-time keys are read but never removed, so they
				// stay in the preferences file after migration.
				String sort = fixSort(getPrefs().getString("WidgetSort" + widget, ""));
				String sortTime = fixSortTime(getPrefs().getString("WidgetSortTime" + widget, ""));
				// Builds a linkset from the old subreddit, sort and time with a null fourth
				// argument, and stores its string form, which the 4.1.0 block later parses back
				// with LinksetKey.valueOf.
				WidgetPref.setLinkset(widget, new LinksetKey(redditId, sort, sortTime, null).toString());
			}
			widgets = awm.getAppWidgetIds(new ComponentName(appContext, NewsExtWidget.class));
			for (int widget: widgets) {
				RedditId redditId = RedditId.valueOf(WidgetPref.getSubreddit(widget));
				String sort = fixSort(getPrefs().getString("WidgetSort" + widget, ""));
				String sortTime = fixSortTime(getPrefs().getString("WidgetSortTime" + widget, ""));
				WidgetPref.setLinkset(widget, new LinksetKey(redditId, sort, sortTime, null).toString());
			}
			
			// Rewrites the stored default sort and time with the helpers below. A null result
			// removes the key, because SharedPreferences treats putString with null as remove.
			setDefaultViewSortType(fixSort(getDefaultViewSortType()));
			setDefaultViewTimeline(fixSortTime(getDefaultViewTimeline()));
		}

		// Tags each widget linkset with the owner ":widget". Linksets that already have an owner
		// are left unchanged, so running this again does not rewrite them.
		if (Utils.compareVersion(lastVersion, new int[] { 4, 1, 0 }) < 0) {
			AppWidgetManager awm = AppWidgetManager.getInstance(appContext);
			int[] widgets = awm.getAppWidgetIds(new ComponentName(appContext, NewsWidget.class));
			for (int widget: widgets) {
				LinksetKey linkset = LinksetKey.valueOf(WidgetPref.getLinkset(widget));
				if (linkset.owner == null)
					WidgetPref.setLinkset(widget, new LinksetKey(linkset.redditId, linkset.sort, linkset.sortTime, linkset.query, ":widget").toString());
			}
			widgets = awm.getAppWidgetIds(new ComponentName(appContext, NewsExtWidget.class));
			for (int widget: widgets) {
				LinksetKey linkset = LinksetKey.valueOf(WidgetPref.getLinkset(widget));
				if (linkset.owner == null)
					WidgetPref.setLinkset(widget, new LinksetKey(linkset.redditId, linkset.sort, linkset.sortTime, linkset.query, ":widget").toString());
			}
		}

		// Unlike the earlier gates, this one skips an empty lastVersion, so a fresh install does
		// not get NSFW posts turned on here and keeps the getter's default of false.
		if (!TextUtils.isEmpty(lastVersion) && Utils.compareVersion(lastVersion, new int[] { 5, 0, 0 }) < 0) {
			// Checks whether the key exists rather than its value, so a user who explicitly stored
			// false keeps that choice.
			if (!hasShowNSFWPosts())
				setShowNSFWPosts(true);

			// Clean some unused local settings
			if (Preferences.getString("DefaultSortComment3", null) != null) {
				// Moves the old comment sort to the current key, for example "top comments"
				// becomes "top " after the replace and "top" after trim.
				String default_sort = Preferences.getString("DefaultSortComment3", null);
				if (default_sort != null) {
					
					Preferences.setDefaultCommentSort(default_sort.replace("comments", "").trim());
				}
				// Removing the old key after copying it means a later run of this block finds
				// nothing to move and overwrites nothing.
				Preferences.removeKey("DefaultSortComment3");
			}

		}
	}
	
	/**
	 * Maps empty or null to null, any casing of "what's hot" to "hot", and any other value to
	 * lower case; for example "Top" becomes "top".
	 */
	private static String fixSort(String sort) {
		if (sort == null || sort.length() == 0) return null;
		if (sort.equalsIgnoreCase("what's hot")) return "hot";
		return sort.toLowerCase();
	}
	
	/**
	 * Same null and empty handling as the sort helper, with lower-casing only; for example "Week"
	 * becomes "week".
	 */
	private static String fixSortTime(String sortTime) {
		if (sortTime == null || sortTime.length() == 0) return null;
		return sortTime.toLowerCase();
	}
	
	/**
	 * The empty default is what the static block reads as a fresh launch.
	 */
	public static String getLastAppVersion() {
		return Preferences.getPrefs().getString("LastAppVersion", "");
	}
	
	public static void setLastAppVersion(String version) {
		getEditor().putString("LastAppVersion", version).commit();
	}
	
	public static boolean getCollapseAllComments() {
		return Preferences.getPrefs().getBoolean("CollapseAllComments", false);
	}
	
	public static void setCollapseAllComments(boolean value) {
		getEditor().putBoolean("CollapseAllComments", value).commit();
	}
	
	public static boolean getFrontCardModeStatus() {
		return Preferences.getPrefs().getBoolean(Preferences.IS_FRONT_VIEW_SET, false);
	}
	
	public static void setFrontCardModeStatus(boolean value) {
		getEditor().putBoolean(Preferences.IS_FRONT_VIEW_SET, value).commit();
	}
	
	public static boolean getFrontCardMode() {
		return Preferences.getPrefs().getBoolean(Preferences.FRONT_CARD_MODE, false);
	}
	
	public static void setFrontCardMode(boolean value) {
		getEditor().putBoolean(Preferences.FRONT_CARD_MODE, value).commit();
	}

    public static boolean getCardMode() {
        return Preferences.getPrefs().getBoolean("CardMode", false);
    }

    public static void setCardMode(boolean value) {
        getEditor().putBoolean("CardMode", value).commit();
    }

    /**
     * Turns the stored index into milliseconds. An index past the end is clamped to the last
     * entry; for example a stored 9 becomes 5 and returns 86,400,000.
     */
    public static long getUpdateIntervalTime() {
		int index = getUpdateInterval();
		if (index >= Preferences.updateIntervalLengths.length) index = Preferences.updateIntervalLengths.length - 1;
		return Preferences.updateIntervalLengths[index];
	}
	
	public static int getUpdateInterval() {
		// Stores an index into the interval arrays, not a length. The default of 5 selects the
		// last entry.
		return Preferences.getPrefs().getInt("UpdateInterval", 5);
	}
	
	public static void setUpdateInterval(int index) {
		getEditor().putInt("UpdateInterval", index).commit();
	}
	
	public static boolean getNotifyOnMessage() {
		return Preferences.getPrefs().getBoolean("notifyOnMessage", true);
	}
	
	public static void setNotifyOnMessage(boolean setting) {
		getEditor().putBoolean("notifyOnMessage", setting).commit();
	}
	
	public static boolean getNotifyOnOtherReply() {
		return Preferences.getPrefs().getBoolean("notifyOnOtherReply", true);
	}
	
	public static void setNotifyOnOtherReply(boolean setting) {
		getEditor().putBoolean("notifyOnOtherReply", setting).commit();
	}
	
	public static boolean getInternalBrowser() {
		return Preferences.getPrefs().getBoolean("internalBrowserOption", true);
	}
	
	public static void setInternalBrowser(boolean setting) {
		getEditor().putBoolean("internalBrowserOption", setting).commit();
	}
	
	public static boolean getNotifyVibrate() {
		return Preferences.getPrefs().getBoolean("Vibrate", true);
	}
	
	public static void setNotifyVibrate(boolean setting) {
		getEditor().putBoolean("Vibrate", setting).commit();
	}
	
	public static boolean getNotifyFlashLED() {
		return Preferences.getPrefs().getBoolean("FlashLED", true);
	}
	
	public static void setNotifyFlashLED(boolean setting) {
		getEditor().putBoolean("FlashLED", setting).commit();
	}
	
	public static String getRingtone() {
		return Preferences.getPrefs().getString("Ringtone", null);
	}
	
	public static void setRingtone(String value) {
		getEditor().putString("Ringtone", value).commit();
	}
	
	/**
	 * Empty when unset. Migration also writes an empty string here in place of the old "Front
	 * Page" value.
	 */
	public static String getDefaultViewSubreddit() {
		return Preferences.getPrefs().getString("DefaultViewSubreddit", "");
	}

	/**
	 * Null until set. Migration fills it from the old DefaultSortComment3 key when that key
	 * exists.
	 */
	public static String getDefaultCommentSort() {
		return Preferences.getPrefs().getString("DefaultCommentSort", null);
	}
	
	public static void setDefaultCommentSort(String sort) {
		getEditor().putString("DefaultCommentSort", sort).commit();
	}
	
	public static void setDefaultViewSubreddit(String value) {
		getEditor().putString("DefaultViewSubreddit", value).commit();
	}
	
	public static String getDefaultViewSortType() {
		return Preferences.getPrefs().getString("DefaultViewSortType", null);
	}
	
	public static void setDefaultViewSortType(String value) {
		getEditor().putString("DefaultViewSortType", value).commit();
	}
	
	public static String getDefaultViewTimeline() {
		return Preferences.getPrefs().getString("DefaultViewTimeline", null);
	}
	
	public static void setDefaultViewTimeline(String value) {
		getEditor().putString("DefaultViewTimeline", value).commit();
	}
	
	/**
	 * Reads, increments and stores a counter, then returns the new value, so successive calls on a
	 * fresh install return 1, 2, 3, and each call uses up one id.
	 */
	public static int getDataId() {
		int value = Preferences.getPrefs().getInt("DataId", 0);
		value++;
		getEditor().putInt("DataId", value).commit();
		return value;
	}
	
	public static void removeKey(String key) {
		getEditor().remove(key).commit();
	}
	
	public static boolean getUseDark() {
		return Preferences.getPrefs().getBoolean("UseDark", false);
	}
	
	public static void setUseDark(boolean value) {
		getEditor().putBoolean("UseDark", value).commit();
	}
	
	public static boolean getConfirmOnExit() {
		return Preferences.getPrefs().getBoolean("ConfirmOnExit", false);
	}
	
	public static void setConfirmOnExit(boolean value) {
		getEditor().putBoolean("ConfirmOnExit", value).commit();
	}

	public static boolean getVolumeToPage() {
		return Preferences.getPrefs().getBoolean("VolumeToPage", false);
	}
	
	public static void setVolumeToPage(boolean value) {
		getEditor().putBoolean("VolumeToPage", value).commit();
	}	
	
	public static boolean getMarkReadPost() {
		return Preferences.getPrefs().getBoolean("MarkReadPost", true);
	}
	
	public static void setMarkReadPost(boolean value) {
		getEditor().putBoolean("MarkReadPost", value).commit();
	}
	
	public static boolean getNewMessages() {
		return Preferences.getPrefs().getBoolean("NewMessages", false);
	}
	
	public static void setNewMessages(boolean value) {
		getEditor().putBoolean("NewMessages", value).commit();
	}

	public static boolean getLoadThumbnails() { return Preferences.getPrefs().getBoolean("loadThumbnails", true); }
	
	public static void setLoadThumbnails(boolean value) {
		getEditor().putBoolean("loadThumbnails", value).commit();
	}

	public static boolean getLoadEmoticons() { return Preferences.getPrefs().getBoolean("loadEmoticons", true); }
	
	public static void setLoadEmoticons(boolean value) {
		getEditor().putBoolean("loadEmoticons", value).commit();
	}	
	
	public static boolean getShowImagesInCommentsScreen() { return Preferences.getPrefs().getBoolean("showImagesInCommentsScreen", false); }
	
	public static void setShowImagesInCommentsScreen(boolean value) {
		getEditor().putBoolean("showImagesInCommentsScreen", value).commit();
	}		
	
	/**
	 * Holds one of the point sizes from fontSizeValues rather than an index; the default 16 is the
	 * "Medium" entry.
	 */
	public static int getFontSize() {
		return Preferences.getPrefs().getInt("fontSize", 16);
	}
	
	public static void setFontSize(int value) {
		getEditor().putInt("fontSize", value).commit();
	}
	
	public static void setReviewVisible(boolean value) {
		getEditor().putBoolean("reviewVisible", value).commit();
	} 
	
	public static boolean getReviewVisible() {
		return Preferences.getPrefs().getBoolean("reviewVisible", true);
	}
	
	public static boolean getShowDetailTitle() {
		return Preferences.getPrefs().getBoolean("showDetailTitle", true);
	}

	public static void setShowDetailTitle(boolean value) {
		getEditor().putBoolean("showDetailTitle", value).commit();
	}	
	
	public static boolean getLeftHandedMode() {
		return Preferences.getPrefs().getBoolean("toggleLeftHanded", false);
	}
	
	public static void setLeftHandedMode(boolean value) {
		getEditor().putBoolean("toggleLeftHanded", value).commit();
	}	
	
	public static boolean getOpenGallery() {
		return Preferences.getPrefs().getBoolean("openGallery", false);
	}

	public static void setOpenGallery(boolean value) {
		getEditor().putBoolean("openGallery", value).commit();
	}	
	
	public static boolean getUseReadability() {
		return Preferences.getPrefs().getBoolean("useReadability", false);
	}

	public static void setUseReadability(boolean value) {
		getEditor().putBoolean("useReadability", value).commit();
	}	
	
	public static void setConfirmHide(boolean value) {
		getEditor().putBoolean("showConfirmHidePosts", value).commit();
	}

    public static boolean getConfirmhide() {
        return Preferences.getPrefs().getBoolean("showConfirmHidePosts", true);
    }

	public static boolean getQuickView() {
		return Preferences.getPrefs().getBoolean("quick_view", false);
	}

	public static void setQuickView(boolean value) {
		getEditor().putBoolean("quick_view", value).commit();
	}
	/**
	 * The no-argument overload reads the flag and the boolean overload below writes it, using
	 * apply rather than commit.
	 */
	public static boolean hideAwardIcons() {
		return Preferences.getPrefs().getBoolean("hide_award_icons", false);
	}
	public static void hideAwardIcons(boolean value) {
		getEditor().putBoolean("hide_award_icons", value).apply();
	}
	public static boolean hideAwardIconsOnDetailView() {
		return Preferences.getPrefs().getBoolean("hide_award_icons_detail_view", false);
	}
	public static void hideAwardIconsOnDetailView(boolean value) {
		getEditor().putBoolean("hide_award_icons_detail_view", value).apply();
	}
	public static boolean getShowVoteArea() {
		return Preferences.getPrefs().getBoolean("showVoteArea", true);
	}

	public static void setShowVoteArea(boolean value) {
		getEditor().putBoolean("showVoteArea", value).commit();
	}

	public static boolean getShowNSFWImages() {
		return Preferences.getPrefs().getBoolean("load_nsfw", true);
	}

	public static void setShowNSWFImages(boolean value) {
		getEditor().putBoolean("load_nsfw", value).commit();
	}

	public static void setStorageImage(String value) {
		getEditor().putString("storage_image", value).commit();
	}

	public static String getStorageImage() {
		// When the key is unset, the fallback is computed by ImageHelper.getDefaultDCIM each time
		// this is read, so nothing is stored until setStorageImage runs.
		return Preferences.getPrefs().getString("storage_image", ImageHelper.getDefaultDCIM());
	}

	public static long getTimeSessionTotal() {
		return Preferences.getPrefs().getLong("timeSessionTotal", 0);
	}

	public static void setTimeSessionTotal(long value) {
		getEditor().putLong("timeSessionTotal", value).commit();
	}

	// Theme settings

	public static void setTheme(int theme) {

		getEditor().putInt("theme", theme).commit();

	}

	/**
	 * Resolves the style from the three stored flags, checking light first, then dark, then black,
	 * so light wins if several are set. When none is set it stores the light flags, so the first
	 * call on a fresh install writes to the preferences.
	 */
	public static int getTheme() {

		int theme = R.style.AppTheme_Light;

		if (!isThemeLight()) {
			if (isThemeDark())
				theme = R.style.AppTheme_Dark;
			else if (isThemeBlack())
				theme = R.style.AppTheme_Black;
			else
				// No theme stored yet: store the light theme as chosen
				setTheme(true, false, false);
		}

		return theme;
	}

	public static boolean isThemeLight() {
		return Preferences.getPrefs().getBoolean("isThemeLight", false);
	}

	public static boolean isThemeDark() {
		return Preferences.getPrefs().getBoolean("isThemeDark", false);
	}

	public static boolean isThemeBlack() {
		return Preferences.getPrefs().getBoolean("isThemeBlack", false);
	}

	/**
	 * Each flag is written through its own editor and committed separately rather than in one
	 * batch.
	 */
	public static void setTheme(boolean isThemeLight, boolean isThemeDark, boolean isThemeBlack) {
		getEditor().putBoolean("isThemeLight", isThemeLight).commit();
		getEditor().putBoolean("isThemeDark", isThemeDark).commit();
		getEditor().putBoolean("isThemeBlack", isThemeBlack).commit();
	}

	public static boolean getSlideShowHeadlineCollapsed() {
		return Preferences.getPrefs().getBoolean("slideShowHeadlineCollapsed", false);
	}

	public static void setSlideShowHeadlineCollapsed(boolean value) {
		getEditor().putBoolean("slideShowHeadlineCollapsed", value).commit();
	}
	
	public static long getLastNotifiedMessageTime() {
		return Preferences.getPrefs().getLong("lastNotifiedMessageTime", 0);
	}
	
	public static void setLastNotifiedMessageTime(long value) {
		getEditor().putLong("lastNotifiedMessageTime", value).commit();
	}

    public static String getUsername() {
        return Preferences.getPrefs().getString("username", null);
    }

    public static void setUsername(String username) {
        getEditor().putString("username", username).apply();
    }

	public static long getWebCacheCleanup() {
		return getPrefs().getLong("webCacheCleanup", 0);
	}

	public static void setWebCacheCleanup(long value) {
		getEditor().putLong("webCacheCleanup", value).apply();
	}

	public static boolean getShowLogoutDialog() {
		return getPrefs().getBoolean("ShowLogoutDialog", true);
	}

	public static void setShowLogoutDialog(boolean value) {
		getEditor().putBoolean("ShowLogoutDialog", value).apply();
	}

	/**
	 * Per-widget settings share the one preferences file, with the widget id appended to each key;
	 * for example widget 42 uses "widget42" for its theme and "WidgetLinkset42" for its linkset.
	 */
	public static class WidgetPref {
		
		/**
		 * The ints stored by setWidgetTheme and returned by getTheme. THEME_LIGHT matches
		 * getTheme's fallback of 0.
		 */
		public static final int THEME_LIGHT = 0;
		public static final int THEME_DARK = 1;
		public static final int THEME_BLACK = 2;		
		
		public static void setWidgetTheme(int appWidgetId, int index) {
			getEditor().putInt("widget" + appWidgetId, index).commit();
		}
		
		/**
		 * Converts the older boolean key to the int key the first time it is seen, then removes
		 * the boolean key so the conversion does not run again. For example IsWidgetDark7 = true
		 * becomes widget7 = 1 (THEME_DARK).
		 */
		public static int getTheme(int appWidgetId) {

			if (getPrefs().contains("IsWidgetDark" + appWidgetId)) {
				boolean isDark = getPrefs().getBoolean("IsWidgetDark" + appWidgetId, false);
				getEditor().remove("IsWidgetDark" + appWidgetId).commit();
				getEditor().putInt("widget" + appWidgetId, isDark ? THEME_DARK : THEME_LIGHT).commit();
			}

			return getPrefs().getInt("widget" + appWidgetId, 0);

		}
		
		public static long getLastUpdate(int appWidgetId) {
			return getPrefs().getLong("LastUpdate" + String.valueOf(appWidgetId), 0);
		}
		
		public static void setLastUpdate(int appWidgetId, long time) {
			getEditor().putLong("LastUpdate" + String.valueOf(appWidgetId), time).commit();
		}
		
		public static long getUpdateInterval(int appWidgetId) {
			// Returns -1 when the widget has no interval of its own, the same value as the first
			// entry of updateIntervalLengths.
			return getPrefs().getLong("WidgetUpdateInterval" + appWidgetId, -1);
		}
		
		public static void setUpdateInterval(int appWidgetId, long value) {
			getEditor().putLong("WidgetUpdateInterval" + appWidgetId, value).commit();
		}
		
		/**
		 * After removal, getUpdateInterval for this widget returns the -1 default again.
		 */
		public static void removeUpdateInterval(int appWidgetId) {
			getEditor().remove("WidgetUpdateInterval" + appWidgetId).commit();
		}
		
		public static String getLinkset(int appWidgetId) {
			return getPrefs().getString("WidgetLinkset" + appWidgetId, null);
		}
		
		public static void setLinkset(int appWidgetId, String value) {
			getEditor().putString("WidgetLinkset" + appWidgetId, value).commit();
		}
		
		public static String getSubreddit(int appWidgetId) {
			// Empty when unset. Migration reads this value to build each widget's linkset.
			return getPrefs().getString("WidgetSubreddit" + appWidgetId, "");
		}
		
		public static void setSubreddit(int appWidgetId, String value) {
			getEditor().putString("WidgetSubreddit" + appWidgetId, value).commit();
		}
		
		public static String getLinkId(int appWidgetId) {
			return getPrefs().getString("WidgetLinkId" + appWidgetId, null);
		}
		
		public static void setLinkId(int appWidgetId, String value) {
			getEditor().putString("WidgetLinkId" + appWidgetId, value).commit();
		}
		
	}

    public static boolean getFullscreenModeDetails() { return getPrefs().getBoolean("FullscreenModeDetails", false); }
    public static void setFullscreenModeDetails(boolean value) { getEditor().putBoolean("FullscreenModeDetails", value).apply(); }

    public static boolean getFullscreenToggleVisible() { return getPrefs().getBoolean("FullscreenToggleVisible", true); }
    public static void setFullscreenToggleVisible(boolean value) { getEditor().putBoolean("FullscreenToggleVisible", value).apply(); }

    /**
     * Null means the value has not been read yet. The setter assigns this field inside its put
     * expression, so the cached and stored values change together.
     */
    private static Boolean autoHide;
    public static boolean getAutohide() {
        if (autoHide == null)
            autoHide = getPrefs().getBoolean("autoHide", false);
        return autoHide;
    }
    public static void setAutohide(boolean value) { getEditor().putBoolean("autoHide", autoHide = value).apply(); }

    /**
     * Used only by migration. It checks whether the key exists at all, so it can tell an absent
     * key from a stored false.
     */
    private static boolean hasShowNSFWPosts() {
        return getPrefs().contains("presentNSFW");
    }
    private static Boolean presentNSFW;
    public static boolean getShowNSFWPosts() {
        if (presentNSFW == null)
            presentNSFW = getPrefs().getBoolean("presentNSFW", false);
        return presentNSFW;
    }
    public static void setShowNSFWPosts(boolean value) { getEditor().putBoolean("presentNSFW", presentNSFW = value).apply(); }

    /**
     * Filled on first read from one stored string joined with "||". Missing or empty data yields
     * an empty array, because splitting "" would give one empty entry. For example "a.com||b.com"
     * gives two entries, and the setter joins them back the same way.
     */
    private static String[] domainBlacklist;
    public static String[] getDomainBlacklist(){
        if (domainBlacklist == null) {
            String data = getPrefs().getString("DomainBlacklist", null);
            if (data == null || data.length() == 0)
                domainBlacklist = new String[0];
            else
                domainBlacklist = getPrefs().getString("DomainBlacklist", "").split("\\|\\|");
        }
        return domainBlacklist;
    }
    public static void setDomainBlacklist(String[] value) { getEditor().putString("DomainBlacklist", TextUtils.join("||", domainBlacklist = value)).apply(); }

    /**
     * Same storage and caching scheme as the domain list, under its own key and field.
     */
    private static String[] keywordBlacklist;
    public static String[] getKeywordBlacklist(){
        if (keywordBlacklist == null) {
            String data = getPrefs().getString("KeywordBlacklist", null);
            if (data == null || data.length() == 0)
                keywordBlacklist = new String[0];
            else
                keywordBlacklist = getPrefs().getString("KeywordBlacklist", "").split("\\|\\|");
        }
        return keywordBlacklist;
    }
    public static void setKeywordBlacklist(String[] value) { getEditor().putString("KeywordBlacklist", TextUtils.join("||", keywordBlacklist = value)).apply(); }

    /**
     * Same "||"-joined storage and lazy cache as the other blacklists.
     */
    private static String[] linkFlairBlackList;
    public static String[] getLinkFlairBlacklist(){
        if (linkFlairBlackList == null) {
            String data = getPrefs().getString("LinkFlairBlacklist", null);
            if (data == null || data.length() == 0)
                linkFlairBlackList = new String[0];
            else
                linkFlairBlackList = getPrefs().getString("LinkFlairBlacklist", "").split("\\|\\|");
        }
        return linkFlairBlackList;
    }
    public static void setLinkFlairBlacklist(String[] value) { getEditor().putString("LinkFlairBlacklist", TextUtils.join("||", linkFlairBlackList = value)).apply(); }

    /**
     * Same "||"-joined storage and lazy cache as the other blacklists.
     */
    private static String[] authorsBlackList;
    public static String[] getAuthorsBlacklist(){
        if (authorsBlackList == null) {
            String data = getPrefs().getString("AuthorsBlacklist", null);
            if (data == null || data.length() == 0)
                authorsBlackList = new String[0];
            else
                authorsBlackList = getPrefs().getString("AuthorsBlacklist", "").split("\\|\\|");
        }
        return authorsBlackList;
    }
    public static void setAuthorsBlacklist(String[] value) { getEditor().putString("AuthorsBlacklist", TextUtils.join("||", authorsBlackList = value)).apply(); }

    /**
     * Tab-separated and not cached, so each call reads and splits the stored string again. Missing
     * or empty data gives an empty array.
     */
    public static String[] getSavedSearches() {
        String val = getPrefs().getString("SavedSearches", null);
        return val == null || val.length() == 0 ? new String[0] : val.split("\t");
    }

    public static void setSavedSearches(String[] value) {
        getEditor().putString("SavedSearches", TextUtils.join("\t", value)).apply();
    }

    /**
     * Cached after the first read, like autoHide; the setter updates the field and the stored
     * value together.
     */
    private static Boolean loadLinksSlideShow;
    public static boolean getLoadLinksSlideShow() {
        if (loadLinksSlideShow == null)
            loadLinksSlideShow = getPrefs().getBoolean("loadLinksSlideShow", false);
        return loadLinksSlideShow;
    }
    public static void setLoadLinksSlideShow(boolean value) { getEditor().putBoolean("loadLinksSlideShow", loadLinksSlideShow = value).apply(); }

    /**
     * Always false unless isPortraitOrientationAvailable is true. When the key is unset, the
     * default is true only when Utils.pxToDp(Utils.getScreenMin()) is at least 750.
     */
    public static boolean getPortraitTabletDesign() {
        boolean def = isPortraitOrientationAvailable() && Utils.pxToDp(Utils.getScreenMin()) >= 750;
        return isPortraitOrientationAvailable() ? getPrefs().getBoolean("portrait_design", def) : false;
    }
    public static void setPortraitTabletDesign(boolean value) {
        getEditor().putBoolean("portrait_design", value).commit();
    }

    /**
     * False when landscape is not available. Otherwise it defaults to true until the user stores a
     * choice.
     */
    public static boolean getLandscapeTabletDesign() {
        return isLandscapeOrientationAvailable() ? getPrefs().getBoolean("landscape_design", true): false;
    }
    public static void setLandscapeTabletDesign(boolean value) {
        getEditor().putBoolean("landscape_design", value).commit();
    }

    public static boolean isOrientationSelectorVisible() {
        return isPortraitOrientationAvailable() || isLandscapeOrientationAvailable();
    }
    public static boolean isPortraitOrientationAvailable() {
        // True when the app's device_type string resource contains "tablet".
        return BaconReader.getApplication().getApplicationContext().getString(R.string.device_type).contains("tablet");
    }
    /**
     * Delegates to the portrait check, so both orientations always agree and
     * isOrientationSelectorVisible gives the same answer as either check.
     */
    public static boolean isLandscapeOrientationAvailable() {
        return isPortraitOrientationAvailable();
    }

    public static boolean showSslErrors() { return getPrefs().getBoolean("show_ssl_errors", true); }
    public static void showSslErrors(boolean value) { getEditor().putBoolean("show_ssl_errors", value).commit(); }

    /**
     * A one-shot flag: the first call on a fresh install returns true and stores false, and later
     * calls return false until the key is removed.
     */
    public static boolean clearDataCache() {
        boolean result = getPrefs().getBoolean("clear_app_data_cache", true);
        if (result)
            getEditor().putBoolean("clear_app_data_cache", false).commit();
        return result;
    }

    public static boolean vRedditHighestBitrate() { return getPrefs().getBoolean("vRedditHighestBitrate", false); }
    /**
     * Returns the success result of commit, unlike the void setters.
     */
    public static boolean vRedditHighestBitrate(boolean value) { return getEditor().putBoolean("vRedditHighestBitrate", value).commit(); }

    public static boolean muteSound() { return getPrefs().getBoolean("mute_sound", true); }
    public static boolean muteSound(boolean value) { return getEditor().putBoolean("mute_sound", value).commit(); }

    /**
     * Existing stored values are read only through this exact key string, so changing its spelling
     * would drop them and fall back to the default.
     */
    public static boolean keepScreenOn() { return getPrefs().getBoolean("keep_scren_on", true); }
    /**
     * The value is unboxed for putBoolean, so it must not be null.
     */
    public static void keepScreenOn(Boolean value) { getEditor().putBoolean("keep_scren_on", value).apply(); }

    public static void setIabCCPA(String value) {
        // The key name follows the IAB US privacy string convention, which other libraries read
        // from the default preferences, so it should keep this exact name.
        getEditor().putString("IABUSPrivacy_String", value).commit();
    }

    // Settings read and written by the screens but kept nowhere else

    /**
     * The system flag is kept beside the three theme flags; getTheme still resolves the style from
     * those three.
     */
    public static void setTheme(boolean isThemeLight, boolean isThemeDark, boolean isThemeBlack, boolean isThemeSystem) {
        // Delegates the three theme flags first, then commits the system flag separately.
        setTheme(isThemeLight, isThemeDark, isThemeBlack);
        getEditor().putBoolean("isThemeSystem", isThemeSystem).commit();
    }

    public static boolean isThemeSystem() { return getPrefs().getBoolean("isThemeSystem", false); }

    /**
     * The theme's name as the settings show it.
     */
    public static String getThemeDisplayValue(Context context) {
        // The system flag takes priority over the stored style for the label. Calling getTheme
        // here may store the light flags if none are set yet.
        if (isThemeSystem()) return context.getString(R.string.theme_system);
        int theme = getTheme();
        if (theme == R.style.AppTheme_Dark) return context.getString(R.string.dark);
        if (theme == R.style.AppTheme_Black) return context.getString(R.string.black);
        return context.getString(R.string.light);
    }

    public static boolean isThemeEventLogged() { return getPrefs().getBoolean("themeEventLogged", false); }
    public static void setThemeEventLogged(boolean value) { getEditor().putBoolean("themeEventLogged", value).apply(); }

    public static boolean getWhatsNewDialogShown() { return getPrefs().getBoolean("whatsNewDialogShown", false); }
    public static void setWhatsNewDialogShown(boolean value) { getEditor().putBoolean("whatsNewDialogShown", value).commit(); }

    public static boolean getAdaptiveCardView() { return getPrefs().getBoolean("adaptiveCardView", true); }
    public static void setAdaptiveCardView(boolean value) { getEditor().putBoolean("adaptiveCardView", value).commit(); }

    public static boolean getEnableElongatedImageSupport() { return getPrefs().getBoolean("elongatedImageSupport", false); }
    public static void setEnableElongatedImageSupport(boolean value) { getEditor().putBoolean("elongatedImageSupport", value).commit(); }

    public static boolean getHideBlockedUserComments() { return getPrefs().getBoolean("hideBlockedUserComments", false); }
    public static void setHideBlockedUserComments(boolean value) { getEditor().putBoolean("hideBlockedUserComments", value).commit(); }

    public static boolean getRedYoutubeLinkEnabled() { return getPrefs().getBoolean("redYoutubeLink", true); }
    public static void setRedYoutubeLinkEnabled(boolean value) { getEditor().putBoolean("redYoutubeLink", value).commit(); }

    public static boolean getShowBlockDialog() { return getPrefs().getBoolean("showBlockDialog", true); }
    public static void setShowBlockDialog(boolean value) { getEditor().putBoolean("showBlockDialog", value).commit(); }

    public static boolean getShowConfirmDialogOnSubmit() { return getPrefs().getBoolean("showConfirmDialogOnSubmit", true); }
    public static void setShowConfirmDialogOnSubmit(boolean value) { getEditor().putBoolean("showConfirmDialogOnSubmit", value).commit(); }

    /**
     * When the review prompt was last shown; setShowReviewTs() records now.
     */
    public static long getShowReviewTs() { return getPrefs().getLong("showReviewTs", 0); }
    public static void setShowReviewTs() { getEditor().putLong("showReviewTs", System.currentTimeMillis()).commit(); }

    /**
     * The folder picked for saved media (document tree); null until one is picked.
     */
    public static Uri getStorageUri() {
        // Returns null when the key is unset; otherwise it parses the string that setStorageUri
        // stored with toString.
        String value = getPrefs().getString("storageUri", null);
        return value == null ? null : Uri.parse(value);
    }
    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, so
     * getStorageUri returns null again.
     */
    public static void setStorageUri(Uri value) { getEditor().putString("storageUri", value == null ? null : value.toString()).commit(); }

    public static long getRedGifsExpireTime() { return getPrefs().getLong("redGifsExpireTime", 0); }
    public static void setRedGifsExpireTime(long value) { getEditor().putLong("redGifsExpireTime", value).commit(); }

    public static void setDeviceIdentifier(String value) { getEditor().putString("deviceIdentifier", value).apply(); }

    /**
     * Gives the navigation bar the theme's dark primary color, as the status bar has.
     */
    public static void setNavigationBarColor(Window window) {
        window.setNavigationBarColor(ThemeHelper.getData(R.attr.colorPrimaryDark));
    }
}
