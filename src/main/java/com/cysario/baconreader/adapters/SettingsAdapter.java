/*
 * Builds the rows for one numbered section of the settings screen and renders them as a list
 * adapter. The constructor keeps the caller's list and refills it at once through initSettings,
 * and refresh repeats that rebuild before asking the list to redraw. getView sends header rows to
 * one layout and every other row to another. Each layout reuses a SettingHolder stored as the
 * view's tag, and holds its boolean from getValue and its enabled state from isEnabled, both read
 * live from Preferences on every bind.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.loader.content.CursorLoader;

import com.google.common.base.Joiner;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.SettingsFragment;
import com.cysario.baconreader.ads.billing.PurchaseHandler;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.Distribution;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<Setting> list;
	private boolean tabletUI;
	private int section;

	/**
	 * getViewTypeCount reports three view types, one for each of these constants, and
	 * getItemViewType returns one of them per row.
	 */
	private static final int HEADER = 0;
	private static final int HEADER_ITEM = 1;
	private static final int ITEM = 2;

	/*
	 * FIXME Make constructor receive the settings and not fill the list here
	 */
	public SettingsAdapter(Activity activity, ArrayList<Setting> list, boolean tabletUI, int section) {
		this.activity = activity;
		// The caller's list is kept by reference rather than copied, and initSettings clears it,
		// so anything the caller put in it is replaced by this section's rows.
		this.list = list;
		this.tabletUI = tabletUI;
		this.section = section;

		initSettings();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows that depend on another preference are greyed out while that preference is off. For
		// example, the timeline row is enabled only when the default sort needs a time range, NSFW
		// images only when NSFW posts are shown, and the LED, vibrate and ringtone rows only when
		// at least one notification type is on. Every other row stays enabled.
		SettingIds id = getItem(position).id;

		if (id == SettingIds.DEFAULT_VIEW_TIMELINE)
			return RedditApi.sortRequiresTime(Preferences.getDefaultViewSortType());
		else if (id == SettingIds.LOAD_NSFW)
			return Preferences.getShowNSFWPosts();
		else if (id == SettingIds.TOGGLE_CONFIRM_ON_HIDING)
			return !Preferences.getAutohide();
		else if ((id == SettingIds.BLINK_LED) || (id == SettingIds.VIBRATE)
				|| (id == SettingIds.RINGTONE))
			return Preferences.getNotifyOnMessage() || Preferences.getNotifyOnOtherReply();
		else if (id == SettingIds.TABLET_DESIGN_PORTRAIT)
			return Preferences.isPortraitOrientationAvailable();
		return true;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public Setting getItem(int position) {
		return list.get(position);
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	@Override
	public int getItemViewType(int position) {
		// Only rows whose id is HEADER_ITEM get the header type, so every other id, including
		// value-string rows such as THEME, is reported as ITEM.
		return getItem(position).id == SettingIds.HEADER_ITEM ? HEADER_ITEM : ITEM;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Setting setting = getItem(position);
		if (setting.id == SettingIds.HEADER_ITEM)
			return getHeaderItemView(position, convertView, parent);
		return getItemView(position, convertView, parent);
	}

	public View getHeaderItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row view gets a fresh holder stored as its tag, so recycled views can fetch
			// the same holder below without inflating again.
			convertView = LayoutInflater.from(activity).inflate(R.layout.settings_header_item,  parent, false);
			SettingHolder holder = new SettingHolder(convertView);
			convertView.setTag(holder);
		}
		SettingHolder holder = (SettingHolder)convertView.getTag();
		holder.setTabletUI(tabletUI);
		// Clearing the holder before binding keeps state from the row this recycled view showed
		// earlier out of the new row.
		holder.reset();
		holder.setSetting(getItem(position));
		holder.updateView();
		return convertView;
	}

	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.settings_item, parent, false);
			SettingHolder holder = new SettingHolder(convertView);
			convertView.setTag(holder);
		}
		SettingHolder holder = (SettingHolder)convertView.getTag();
		holder.reset();
		// The enabled state comes from the same rules as isEnabled, so a child row's look matches
		// whether it can be clicked.
		holder.setEnabled(isEnabled(position));
		holder.setSetting(getItem(position));
		holder.setTabletUI(tabletUI);

		// getValue returns false for any id it has no case for, such as FONT_SIZE, so only rows of
		// the ITEM type get a value pushed.
		if (getItemViewType(position) == ITEM)
			holder.setValue(getValue(holder.getSetting().id));
		// updateView runs last so it draws the setting, enabled state and value that were set just
		// above.
		holder.updateView();
		return convertView;
	}

	/**
	 * Maps a row id to the boolean stored in Preferences, or to false when the id has no case
	 * here. LOAD_NSFW reads the NSFW images flag while PRESENT_NSFW reads the NSFW posts flag.
	 * TOGGLE_CONFIRM_ON_HIDING and CONFIRM_HIDE both read the same confirm-hide preference.
	 */
	private boolean getValue(SettingIds id) {
		boolean value = false;
		switch (id) {
			case LOAD_THUMBNAILS:
				value = Preferences.getLoadThumbnails();
				break;
			case LOAD_EMOTICONS:
				value = Preferences.getLoadEmoticons();
				break;
			case PRESENT_NSFW:
				value = Preferences.getShowNSFWPosts();
				break;
			case LOAD_NSFW:
				value = Preferences.getShowNSFWImages();
				break;
			case VIEW_IMAGES_COMMENTS_SCREEN:
				value = Preferences.getShowImagesInCommentsScreen();
				break;
			case ENABLE_ELONGATED_IMAGE:
				value = Preferences.getEnableElongatedImageSupport();
				break;
			case OPEN_GALLERY:
				value = Preferences.getOpenGallery();
				break;
			case OPEN_LINKS:
				value =  Preferences.getInternalBrowser();
				break;
			case MARK_READ_POSTS:
				value = Preferences.getMarkReadPost();
				break;
			case NOTIFY_ON_NEW_MESSAGE:
				value = Preferences.getNotifyOnMessage();
				break;
			case NOTIFY_ON_REPLIES:
				value = Preferences.getNotifyOnOtherReply();
				break;
			case BLINK_LED:
				value = Preferences.getNotifyFlashLED();
				break;
			case VIBRATE:
				value = Preferences.getNotifyVibrate();
				break;
			case COLLAPSE_ALL_COMMENTS:
				value = Preferences.getCollapseAllComments();
				break;
			case CONFIRM_ON_EXIT:
				value = Preferences.getConfirmOnExit();
				break;
			case CONFIRM_ON_BLOCKING:
				value = Preferences.getShowBlockDialog();
				break;
			case CONFIRM_EXISTING_SUBMIT_WITHOUT_POSTING:
				value = Preferences.getShowConfirmDialogOnSubmit();
				break;
			case HIDE_BLOCKED_USER_COMMENTS:
				value = Preferences.getHideBlockedUserComments();
				break;
			case VOLUME_TO_PAGE:
				value = Preferences.getVolumeToPage();
				break;
			case MUTE_VIDEO_SOUND:
				value = Preferences.muteSound();
				break;
			case VREDDIT_HIGH_BITRATE:
				value = Preferences.vRedditHighestBitrate();
				break;
			case HIDE_AWARD_ICONS_DETAIL_VIEW:
				value = Preferences.hideAwardIconsOnDetailView();
				break;
			case TOGGLE_AUTO_HIDE:
				value = Preferences.getAutohide();
				break;
			case CONFIRM_HIDE:
				value = Preferences.getConfirmhide();
				break;
			case TOGGLE_LEFTY:
				value = Preferences.getLeftHandedMode();
				break;
			case QUICK_VIEW:
				value = Preferences.getQuickView();
				break;
			case TOGGLE_ADAPTIVE_CARDVIEW:
				value = Preferences.getAdaptiveCardView();
				break;
			case HIDE_AWARD_ICONS:
				value = Preferences.hideAwardIcons();
				break;
			case LOAD_LINKS_SLIDESHOW:
				value = Preferences.getLoadLinksSlideShow();
				break;
			case SHOW_VOTE_AREA:
				value = Preferences.getShowVoteArea();
				break;
			case TOGGLE_CONFIRM_ON_HIDING:   
				value = Preferences.getConfirmhide();
				break;
			case TABLET_DESIGN_LANDSCAPE:
				value = Preferences.getLandscapeTabletDesign();
				break;
			case TABLET_DESIGN_PORTRAIT:
				value = Preferences.getPortraitTabletDesign();
				break;
			case TOGGLE_FULLSCREEN:
				value = Preferences.getFullscreenToggleVisible();
				break;
			case SHOW_SSL_ERRORS:
				value = Preferences.showSslErrors();
				break;
			case SHOW_YOUTUBE_LINK_RED:
				value = Preferences.getRedYoutubeLinkEnabled();
				break;
		}

		return value;
	}

	public void refresh() {
		// Rebuilding from Preferences makes rows that appear only under conditions, and text
		// values such as the blacklists, reflect changes made since the last build.
		initSettings();
		notifyDataSetChanged();
	}

	private void initSettings() {
		// The list is cleared first so that calling this again from refresh does not add duplicate
		// rows.
		list.clear();

		if (tabletUI) {
			// On the tablet layout each section starts with a header row titled from
			// SettingsFragment.sectionTitles, indexed by the same section number.
			Setting setting = new Setting(SettingIds.HEADER_ITEM, SettingsFragment.sectionTitles[section], false);
			setting.setHasChildren(true);
			list.add(setting);
		}

		// The section numbers map to Appearance (0), Interface (1), Content (2), Messages (3),
		// Filters (4) and Advanced (5). Any other number leaves only the tablet header, or an
		// empty list.
		if (section == 0) {
			// Appearance
			int ix = -1, fontSize = Preferences.getFontSize();

			// This searches for the stored font size in fontSizeValues so the matching title can
			// be shown.
			for (int i = 0; i < Preferences.fontSizeValues.length; i++) {
				if (fontSize == Preferences.fontSizeValues[i]) {
					ix = i;
					break;
				}
			}
			// When the stored size is not in the table, for example 15, ix is still -1. The
			// preference is then rewritten as 16 and the title at index 2 is shown.
			if (ix < 0) {
				Preferences.setFontSize(16);
				ix = 2;
			}
			String fontValue = Preferences.fontSizeTitles[ix];
			String themeValue = Preferences.getThemeDisplayValue(activity);

			list.add(new Setting(SettingIds.THEME, activity.getString(R.string.theme), false, themeValue));
			list.add(new Setting(SettingIds.FONT_SIZE, "Font size", fontValue));

			if (Preferences.isOrientationSelectorVisible()) {
				// The tablet design parent row and its landscape and portrait child rows are added
				// only together, and only when the orientation selector is visible.
				Setting parentSetting = new Setting(SettingIds.TOGGLE_TABLE_DESIGN, "Turn on tablet design (dual pane layout)", false);
				parentSetting.setHasChildren(true);
				list.add(parentSetting);

				list.add(new Setting(SettingIds.TABLET_DESIGN_LANDSCAPE, "Landscape view", true, true));
				list.add(new Setting(SettingIds.TABLET_DESIGN_PORTRAIT, "Portrait view", true, true));
			}
		} else if (section == 1) {
			// Interface
			Setting listCardViewSettingsSetting = new Setting(SettingIds.HEADER_ITEM, "List & card view");
			listCardViewSettingsSetting.setHasChildren(true);
			list.add(listCardViewSettingsSetting);

			String defaultSubreddit = Preferences.getDefaultViewSubreddit();
			String defaultSort = Preferences.getDefaultViewSortType();
			String defaultTimeline = Preferences.getDefaultViewTimeline();
			// Null or empty preferences fall back to "Front Page" and to the first entry of each
			// sort title array, so the row never shows a blank value.
			if (defaultSubreddit == null || defaultSubreddit.length() == 0)
				defaultSubreddit = "Front Page";
			if (defaultSort == null || defaultSort.length() == 0)
				defaultSort = RedditApi.SORT_TITLES[0];
			if (defaultTimeline == null || defaultTimeline.length() == 0)
				defaultTimeline = RedditApi.SORTTIME_TITLES[0];

			list.add(new Setting(SettingIds.DEFAULT_VIEW_SUBREDDIT, "Default subreddit", defaultSubreddit));
			list.add(new Setting(SettingIds.DEFAULT_VIEW_SORT, "Default sort option", defaultSort));
			list.add(new Setting(SettingIds.DEFAULT_VIEW_TIMELINE, "Default timeline", defaultTimeline));
			list.add(new Setting(SettingIds.MARK_READ_POSTS, "Mark read posts", true));
			list.add(new Setting(SettingIds.TOGGLE_AUTO_HIDE, "Hide read posts", true));
			list.add(new Setting(SettingIds.TOGGLE_CONFIRM_ON_HIDING,"Confirm when hiding posts", true));
			list.add(new Setting(SettingIds.QUICK_VIEW, "Quick View", true));
			list.add(new Setting(SettingIds.HIDE_AWARD_ICONS, "Hide Reddit Awards", true));
			list.add(new Setting(SettingIds.TOGGLE_ADAPTIVE_CARDVIEW, "Adaptive Card Height", true));

			Setting listViewSettingsSetting = new Setting(SettingIds.HEADER_ITEM, "List view only");
			listViewSettingsSetting.setHasChildren(true);
			list.add(listViewSettingsSetting);
			list.add(new Setting(SettingIds.SHOW_VOTE_AREA, "Show voting arrows", true));
			list.add(new Setting(SettingIds.LOAD_THUMBNAILS, "Show thumbnails", true));
			list.add(new Setting(SettingIds.TOGGLE_LEFTY, "Left handed mode", true));
		} else if (section == 2) {
			// Content
			int ix = getCommentSortIndex(Preferences.getDefaultCommentSort());
			// getCommentSortIndex always returns an index in range, with 0 for an unknown key, so
			// this lookup cannot go past the array.
			String commentSort = RedditApi.COMMENT_SORT_TITLES[ix];

			list.add(new Setting(SettingIds.COMMENTS_DEFAULT_SORT, "Default sort option", commentSort));
			list.add(new Setting(SettingIds.COLLAPSE_ALL_COMMENTS, "Collapse all", true));
			list.add(new Setting(SettingIds.VIEW_IMAGES_COMMENTS_SCREEN, "Show large image", true));
			list.add(new Setting(SettingIds.ENABLE_ELONGATED_IMAGE, "Enable elongated image support", true));
			list.add(new Setting(SettingIds.LOAD_LINKS_SLIDESHOW, "Auto load web links in Slide Show", true));
			list.add(new Setting(SettingIds.VOLUME_TO_PAGE, "Volume keys page in Slide Show", true));
			list.add(new Setting(SettingIds.MUTE_VIDEO_SOUND, "Mute sound", true));
			list.add(new Setting(SettingIds.VREDDIT_HIGH_BITRATE, "Play v.redd.it video with highest bitrate", true));
			list.add(new Setting(SettingIds.HIDE_AWARD_ICONS_DETAIL_VIEW, "Hide Reddit Awards", true));
			if (SessionManager.hasCurrent()) {
				list.add(new Setting(SettingIds.HIDE_BLOCKED_USER_COMMENTS, activity.getString(R.string.notify_msg_block_setting_hide_blocked_user_comments), true));
			}
		} else if (section == 3) {
			// Messages
			String updateRate = Preferences.updateIntervalTitles[Preferences.getUpdateInterval()];
			String ringtonePath  = null;
			Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			if (Preferences.getRingtone() != null) {
				// The stored ringtone URI is resolved to a file path through MediaStore. The last
				// path segment is kept and the extension is cut off, so a path ending in
				// "/Chime.ogg" shows as "Chime".
				ringtonePath = getRealPathFromURI(Uri.parse(Preferences.getRingtone()));
				if (ringtonePath != null) {
					Uri uri = Uri.parse(ringtonePath);
					ringtonePath = uri.getLastPathSegment();

					if (ringtonePath.contains("."))
						ringtonePath = ringtonePath.substring(0, ringtonePath.lastIndexOf("."));
				} else if ((defaultRingtoneUri != null) && (Preferences.getRingtone() != null) && defaultRingtoneUri.toString().equals(Preferences.getRingtone()))
						ringtonePath = "Default notification sound";
			}
			list.add(new Setting(SettingIds.UPDATE_INTERVAL, "Inbox refresh interval", updateRate));
			list.add(new Setting(SettingIds.NOTIFY_ON_NEW_MESSAGE, "New Messages", true));
			list.add(new Setting(SettingIds.NOTIFY_ON_REPLIES, "Post & comment replies", true));
			list.add(new Setting(SettingIds.BLINK_LED, "Blink LED", true));
			list.add(new Setting(SettingIds.VIBRATE, "Vibrate", true));
			list.add(new Setting(SettingIds.RINGTONE, "Ringtone",ringtonePath));
		} else if (section == 5) {
			// Advanced
			String imagePath = Preferences.getStorageImage();
			// The remove-ads row appears only for users without pro and on builds that are not
			// Amazon distributions.
			if (!PurchaseHandler.getInstance(activity).isPro() && !Distribution.isAmazon()) {
			    list.add(new Setting(SettingIds.REMOVE_ADVERTISEMENTS,"Remove ads"));
			}
			list.add(new Setting(SettingIds.OPEN_LINKS, "Open links inside app", true));
			list.add(new Setting(SettingIds.IMAGE_STORAGE_LOCATION, activity.getString(R.string.action_title_image_storage_location), imagePath));
			list.add(new Setting(SettingIds.OPEN_GALLERY, "Show image after saving", true));
			list.add(new Setting(SettingIds.CONFIRM_ON_EXIT, "Confirm when exiting", true));
			list.add(new Setting(SettingIds.CONFIRM_EXISTING_SUBMIT_WITHOUT_POSTING, "Confirm when exiting Submit without posting", true));
			// Block-related rows appear only while a signed-in session exists, here and in the
			// Content section.
			if (SessionManager.hasCurrent()) {
				list.add(new Setting(SettingIds.CONFIRM_ON_BLOCKING, activity.getString(R.string.notify_msg_block_setting_confirmation), true));
			}
			list.add(new Setting(SettingIds.LOAD_EMOTICONS, "Show emoticons", true));
			list.add(new Setting(SettingIds.SHOW_SSL_ERRORS, "Show SSL errors", true));
			list.add(new Setting(SettingIds.SHOW_YOUTUBE_LINK_RED, "Show YouTube links in red", true));
		} else if (section == 4) {
			// Filters
			String domains = Joiner.on(", ").join(Preferences.getDomainBlacklist());
			String keywords = Joiner.on(", ").join(Preferences.getKeywordBlacklist());
			String linkFlair = Joiner.on(", ").join(Preferences.getLinkFlairBlacklist());
			String usernames = Joiner.on(", ").join(Preferences.getAuthorsBlacklist());

			list.add(new Setting(SettingIds.DOMAIN_BLACKLIST, "Domain blacklist", domains));
			list.add(new Setting(SettingIds.KEYWORD_BLACKLIST, "Keyword blacklist", keywords));
			list.add(new Setting(SettingIds.LINK_FLAIR_BLACKLIST, "Link flair blacklist", linkFlair));
			list.add(new Setting(SettingIds.AUTHOR_BLACKLIST, "Username blacklist", usernames));
			list.add(new Setting(SettingIds.PRESENT_NSFW, "Show NSFW posts", true));
			list.add(new Setting(SettingIds.LOAD_NSFW, "Show NSFW images", true));
		}

	}

	/**
	 * Runs the loader's query synchronously on the calling thread and returns the DATA column of
	 * the first row. It returns null when there are no rows or when anything throws, including a
	 * null cursor. The cursor is closed in finally on every path.
	 */
	@SuppressWarnings("deprecation")
	private String getRealPathFromURI(Uri contentUri) {
		String result = null;
		String[] proj = { MediaStore.Audio.Media.DATA };

		CursorLoader loader = new CursorLoader(activity, contentUri, proj, null, null, null);
		Cursor cursor = null;
		try {
			cursor = loader.loadInBackground();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

			if (cursor.moveToFirst())
				result = cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ((cursor != null) && (!cursor.isClosed()))
				cursor.close();
		}
		return result;
	}

	/**
	 * Scans the keys from the last index down to 1 and stops at the first match. If nothing
	 * matches, the loop ends at 0, so a null or unknown sort maps to index 0. With four keys and a
	 * match at index 2, the result is 2.
	 */
	public static int getCommentSortIndex(String sort) {
		int ix = RedditApi.COMMENT_SORT_KEYS.length - 1;

		for (; ix > 0; ix--) {
			if (RedditApi.COMMENT_SORT_KEYS[ix].equals(sort))
				break;
		}
		return ix;
	}
}
