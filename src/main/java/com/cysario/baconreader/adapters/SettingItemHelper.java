/*
 * Reacts to a tap on a settings row by switching on the setting's id. Most cases read a boolean
 * from Preferences and write back its negation. Others open single-choice dialogs, start pickers
 * or other screens for a result, or rebuild the settings UI. Cases that alter how content lists
 * look also put a "relaunch" result extra on SettingsActivity. Dialog choices save the picked item
 * and then call the listener's onUpdate, so the screen can redraw the changed summary. Several
 * cases also log analytics events through FlurryHelper and ExtensionHelperKt.
 */
package com.cysario.baconreader.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcelable;

import com.handmark.drawchat.bitmapfun.util.AsyncTask;
import com.cysario.baconreader.ActivityStackSwitcherTask;
import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.BlacklistActivity;
import com.cysario.baconreader.Diagnostics;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.SettingsActivity;
import com.cysario.baconreader.ads.billing.PurchaseActivity;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.services.workmanager.CheckMessagesScheduler;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingItemHelper
{
    /**
     * The settings screen that hosts the dialogs, starts the activities and collects the result
     * extras returned to its caller.
     */
    private SettingsActivity activity;
    /**
     * Told after a dialog choice is saved, so the host can refresh the displayed values.
     */
    private SettingItemListener listener;

    /**
     * Callback for changes made inside dialogs. The plain toggle cases below do not call it.
     */
    public interface SettingItemListener
    {
        void onUpdate();
    }

    public SettingItemHelper(SettingsActivity activity, SettingItemListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Ids with no matching case fall through the switch and do nothing. The local variables
     * declared in one case (intent, params, logMessage) are shared by later cases, because a
     * switch body is a single scope.
     */
    public void onItemClick(final Setting setting)
    {
        switch (setting.id)
        {
            case IMAGE_STORAGE_LOCATION:
                FlurryHelper.logEvent("Setting_Image_Storage_Location");
                // Asks the system folder picker for a directory tree, requesting persistable read
                // and write grants that cover everything under the chosen prefix. The chosen tree
                // comes back through the activity's result handling under request code 10227.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                try{
                    activity.startActivityForResult(intent, 10227);
                } catch (Exception e){
                    FlurryHelper.logEvent("Error_Starting_Document_Provider");
                    ExtensionHelperKt.log("targetSDK30", "SettingItemHelper Unable to open Document-tree", true);
                }
                break;
            case REMOVE_ADVERTISEMENTS:
                FlurryHelper.logEvent("Remove_Ads");
                intent = new Intent(activity, PurchaseActivity.class);
                activity.startActivity(intent);
                break;
            case THEME:
                // The order of these labels fixes the indexes used both for checkedItem below and
                // for which in the click handler.
                String[] items = new String[]{
                        activity.getString(R.string.light), activity.getString(R.string.dark), activity.getString(R.string.black), activity.getString(R.string.theme_system)
                };
                int checkedItem = 0;

                // Maps the stored theme style to its label index; any other style counts as light
                // (0). The system flag is checked afterwards and wins. For example, a Dark style
                // with the system flag on preselects 3, not 1.
                switch (Preferences.getTheme()) {
                    case R.style.AppTheme_Black:
                        checkedItem = 2;
                        break;
                    case R.style.AppTheme_Dark:
                        checkedItem = 1;
                        break;
                    default:
                        checkedItem = 0;
                }

                if (Preferences.isThemeSystem()) {
                    checkedItem = 3;
                }

                Utils.getAlertBuilder(activity)
                        .setTitle(activity.getString(R.string.theme))
                        .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {

                            HashMap<String, String> params = new HashMap<>();

                            switch (which) {
                                case 0:
                                    params.put("Theme", activity.getString(R.string.light));
                                    // Each choice passes exactly one true flag to setTheme.
                                    Preferences.setTheme(true, false, false, false);
                                    break;
                                case 1:
                                    params.put("Theme", activity.getString(R.string.dark));
                                    Preferences.setTheme(false, true, false, false);
                                    break;
                                case 2:
                                    params.put("Theme", activity.getString(R.string.black));
                                    Preferences.setTheme(false, false, true, false);
                                    break;
                                case 3:
                                    params.put("Theme", activity.getString(R.string.theme_system));
                                    Preferences.setTheme(false, false, false, true);
                                    break;
                            }
                            FlurryHelper.logEvent("Setting_App_Theme", params);


                            dialog.dismiss();
                            // The task is started on the thread pool executor only after the new
                            // theme flags are saved and the dialog is closed.
                            new ActivityStackSwitcherTask().setContext(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })
                        .create().show();
                break;
            case LOAD_THUMBNAILS:
                // The usual toggle pattern: read the current value, store its negation, then flag
                // "relaunch" so the caller knows list display changed. Toggles without that extra
                // only affect later reads of the preference.
                Preferences.setLoadThumbnails(!Preferences.getLoadThumbnails());
                activity.addResultExtra("relaunch", true);
                break;
            case LOAD_LINKS_SLIDESHOW:
                Preferences.setLoadLinksSlideShow(!Preferences.getLoadLinksSlideShow());
                activity.addResultExtra("relaunch", true);
                break;
            case SHOW_VOTE_AREA:
                Preferences.setShowVoteArea(!Preferences.getShowVoteArea());
                activity.addResultExtra("relaunch", true);
                break;
            case LOAD_EMOTICONS:
                Preferences.setLoadEmoticons(!Preferences.getLoadEmoticons());
                break;
            case SHOW_SSL_ERRORS:
                Preferences.showSslErrors(!Preferences.showSslErrors());
                break;
            case SHOW_YOUTUBE_LINK_RED:
                FlurryHelper.logEvent("youtube_red_link");
                Preferences.setRedYoutubeLinkEnabled(!Preferences.getRedYoutubeLinkEnabled());
                break;
            case PRESENT_NSFW:
                Preferences.setShowNSFWPosts(!Preferences.getShowNSFWPosts());
                activity.addResultExtra("relaunch", true);
                break;
            case LOAD_NSFW:
                Preferences.setShowNSWFImages(!Preferences.getShowNSFWImages());
                activity.addResultExtra("relaunch", true);
                break;
            case OPEN_LINKS:
                Preferences.setInternalBrowser(!Preferences.getInternalBrowser());
                activity.addResultExtra("relaunch", true);
                break;
            case FONT_SIZE:
                int selected = 0;

                // Linear search for the index of the stored font size among the allowed values. If
                // the stored size is equal to fontSizeValues[2], the dialog opens on item 2. If
                // nothing matches, selected stays 0.
                for (int i = 0; i < Preferences.fontSizeValues.length; i++)
                {
                    if (Preferences.fontSizeValues[i] == Preferences.getFontSize())
                    {
                        selected = i;
                        break;
                    }
                }

                Utils.getAlertBuilder(activity)
                        .setTitle("Font size")
                        .setSingleChoiceItems(Preferences.fontSizeTitles, selected, (dialog, which) -> {
                            // which indexes fontSizeValues, so fontSizeTitles and fontSizeValues
                            // must stay the same length and order.
                            Preferences.setFontSize(Preferences.fontSizeValues[which]);
                            dialog.dismiss();
                            listener.onUpdate();
                        })
                        .create().show();
                // The relaunch extra is recorded as soon as the dialog is shown, whether or not a
                // size is then picked.
                activity.addResultExtra("relaunch", true);
                break;
            case MARK_READ_POSTS:
                Preferences.setMarkReadPost(!Preferences.getMarkReadPost());
                activity.addResultExtra("relaunch", true);
                break;
            case DOMAIN_BLACKLIST:
                activity.addResultExtra("relaunch", true);
                // The same blacklist screen serves four lists, chosen by the "type" extra: 1
                // domain, 2 keyword, 3 link flair, 4 author. Domain uses request code 10225, and
                // the other three share 10226.
                intent = new Intent(activity, BlacklistActivity.class);
                intent.putExtra("type", 1);
                activity.startActivityForResult(intent, 10225);
                break;
            case KEYWORD_BLACKLIST:
                activity.addResultExtra("relaunch", true);
                intent = new Intent(activity, BlacklistActivity.class);
                intent.putExtra("type", 2);
                activity.startActivityForResult(intent, 10226);
                break;
            case LINK_FLAIR_BLACKLIST:
                activity.addResultExtra("relaunch", true);
                intent = new Intent(activity, BlacklistActivity.class);
                intent.putExtra("type", 3);
                activity.startActivityForResult(intent, 10226);
                break;
            case AUTHOR_BLACKLIST:
                activity.addResultExtra("relaunch", true);
                intent = new Intent(activity, BlacklistActivity.class);
                intent.putExtra("type", 4);
                activity.startActivityForResult(intent, 10226);
                break;
            case UPDATE_INTERVAL:
                // The stored interval is itself a position in updateIntervalTitles. The chosen
                // which is saved unchanged, so the title array's order defines the meaning of each
                // stored value.
                int selectedInterval = Preferences.getUpdateInterval();
                Utils.getAlertBuilder(activity)
                        .setTitle("Refresh Interval")
                        .setSingleChoiceItems(Preferences.updateIntervalTitles, selectedInterval, (dialog, which) -> {
                            Diagnostics.i("set interval " + which);
                            Preferences.setUpdateInterval(which);
                            // Rescheduling happens only after the new interval index has been
                            // saved.
                            CheckMessagesScheduler.schedule();
                            dialog.dismiss();
                            listener.onUpdate();
                        })
                        .show();
                activity.addResultExtra("relaunch", true);
                break;
            case NOTIFY_ON_NEW_MESSAGE:
                Preferences.setNotifyOnMessage(!Preferences.getNotifyOnMessage());
                break;
            case NOTIFY_ON_REPLIES:
                Preferences.setNotifyOnOtherReply(!Preferences.getNotifyOnOtherReply());
                break;
            case BLINK_LED:
                Preferences.setNotifyFlashLED(!Preferences.getNotifyFlashLED());
                break;
            case VIBRATE:
                Preferences.setNotifyVibrate(!Preferences.getNotifyVibrate());
                break;
            case RINGTONE:
                String currentRingtone = Preferences.getRingtone();
                // Opens the system tone picker limited to notification sounds, with DRM tones left
                // out and the default entry offered.
                Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

                if (currentRingtone != null)
                {
                    // The saved tone is kept as a string and parsed back into a Uri to preselect
                    // it in the picker.
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentRingtone));
                }
                else
                {
                    // The cast picks the Parcelable overload of putExtra, because a bare null
                    // would match several overloads. With no tone saved, nothing is preselected.
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                }

                // The picked tone arrives in the activity's result handling under request code
                // 10213.
                activity.startActivityForResult(ringtoneIntent, 10213);
                break;
            case COMMENTS_DEFAULT_SORT:
                // The stored sort key is turned into a position in the title list. The picked
                // position maps back through COMMENT_SORT_KEYS, so the titles and keys arrays must
                // line up.
                int selectedSort = SettingsAdapter.getCommentSortIndex(Preferences.getDefaultCommentSort());
                Utils.getAlertBuilder(activity)
                        .setTitle("Default Sort Comment")
                        .setSingleChoiceItems(RedditApi.COMMENT_SORT_TITLES, selectedSort, (dialog, which) -> {
                            Preferences.setDefaultCommentSort(RedditApi.COMMENT_SORT_KEYS[which]);
                            dialog.dismiss();
                            listener.onUpdate();
                        })
                        .show();
                break;
            case COLLAPSE_ALL_COMMENTS:
                Preferences.setCollapseAllComments(!Preferences.getCollapseAllComments());
                break;
            case DEFAULT_VIEW_SUBREDDIT:
                final String subredditID = Preferences.getDefaultViewSubreddit();
                final List<String> subReddits = new ArrayList<>();
                int defaultSelected;

                // Three fixed entries always head the list, so "Front Page" sits at index 1 for
                // the fallback below.
                subReddits.add("All");
                subReddits.add("Front Page");
                subReddits.add("Popular");

                // A signed-in session lists the subreddits fetched from the local database.
                // Otherwise the built-in defaults are used.
                if (SessionManager.hasCurrent())
                {
                    List<DbReddit> dbReddits = DBManager.fetchDbReddits(true, true, true);

                    for (DbReddit reddit : dbReddits)
                    {
                        subReddits.add(reddit.getTitle());
                    }

                }
                else
                {
                    List<String> defaultSubs = SubredditManager.getDefaultSubreddits();

                    for (String s : defaultSubs)
                    {
                        subReddits.add(s);
                    }
                }

                // The stored value is looked up among the display titles, and a miss (-1) falls
                // back to "Front Page". For example, a stored "All" opens on 0, and an unknown
                // value opens on 1.
                defaultSelected = subReddits.indexOf(subredditID);
                defaultSelected = defaultSelected != -1 ? defaultSelected : 1;

                Utils.getAlertBuilder(activity)
                        .setTitle("Default Subreddit")
                        .setSingleChoiceItems(subReddits.toArray(new String[subReddits.size()]), defaultSelected,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The picked title is converted through
                                            // RedditId.fromTitle and saved as that id's string
                                            // form.
                                            Preferences.setDefaultViewSubreddit(RedditId.fromTitle(subReddits.get(which)).toString());
                                            dialog.dismiss();
                                            listener.onUpdate();
                                        }
                                    })
                        .show();
                break;
            case DEFAULT_VIEW_SORT:
                final String sortType = Preferences.getDefaultViewSortType();
                // Utils.getValue gives the position for the stored sort key. The picked position
                // is stored as SORT_KEYS[which], so SORT_TITLES and SORT_KEYS must share one
                // order.
                int typeSelected = Utils.getValue(RedditApi.SORT_KEYS, sortType);
                Utils.getAlertBuilder(activity)
                        .setTitle("Default Sort")
                        .setSingleChoiceItems(RedditApi.SORT_TITLES, typeSelected, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Preferences.setDefaultViewSortType(RedditApi.SORT_KEYS[which]);
                                dialog.dismiss();
                                listener.onUpdate();
                            }
                        })
                        .show();
                break;
            case DEFAULT_VIEW_TIMELINE:
                final String timeline = Preferences.getDefaultViewTimeline();
                // Same lookup as the sort dialog, using the time-range keys and titles.
                int timeSelected = Utils.getValue(RedditApi.SORTTIME_KEYS, timeline);
                Utils.getAlertBuilder(activity)
                        .setTitle("Default timeline")
                        .setSingleChoiceItems(RedditApi.SORTTIME_TITLES, timeSelected, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Preferences.setDefaultViewTimeline(RedditApi.SORTTIME_KEYS[which]);
                                dialog.dismiss();
                                listener.onUpdate();
                            }
                        })
                        .show();
                break;
            case CONFIRM_ON_EXIT:
                Preferences.setConfirmOnExit(!Preferences.getConfirmOnExit());
                break;
            case CONFIRM_ON_BLOCKING:
                // The new state is computed once, so the analytics event, the log line and the
                // saved value all agree.
                boolean newState = !Preferences.getShowBlockDialog();

                FlurryHelper.logEvent("setting_confirm_on_blocking_" + newState);
                String logMessage = "SettingItemHelper Confirm on blocking :" + newState;
                ExtensionHelperKt.log("BR-1006", logMessage, true);
                Preferences.setShowBlockDialog(newState);
                break;
            case CONFIRM_EXISTING_SUBMIT_WITHOUT_POSTING:
                boolean newValue = !Preferences.getShowConfirmDialogOnSubmit();

                FlurryHelper.logEvent("setting_confirm_on_submit_" + newValue);
                Preferences.setShowConfirmDialogOnSubmit(newValue);
                break;
            case HIDE_BLOCKED_USER_COMMENTS:
                // The state logged as "enabled" means blocked users' comments will now be hidden.
                boolean hideBlockedUserComments = !Preferences.getHideBlockedUserComments();
                HashMap<String, String> params = new HashMap<>();

                params.put("state", !hideBlockedUserComments ? "disabled" : "enabled");
                FlurryHelper.logEvent("Hide_blocked_user_comments", params);
                logMessage = "SettingItemHelper Hide blocked user comments :" + hideBlockedUserComments;
                ExtensionHelperKt.log("BR-1006", logMessage, true);
                Preferences.setHideBlockedUserComments(hideBlockedUserComments);
                break;
            case VOLUME_TO_PAGE:
                Preferences.setVolumeToPage(!Preferences.getVolumeToPage());
                break;
            case MUTE_VIDEO_SOUND:
                // muteSound is overloaded: the no-argument form reads and the boolean form writes.
                boolean muteSound = !Preferences.muteSound();
                Preferences.muteSound(muteSound);
                break;
            case VREDDIT_HIGH_BITRATE:
                boolean highBitRate = !Preferences.vRedditHighestBitrate();
                Preferences.vRedditHighestBitrate(highBitRate);
                break;
            case HIDE_AWARD_ICONS_DETAIL_VIEW:
                Preferences.hideAwardIconsOnDetailView(!Preferences.hideAwardIconsOnDetailView());
                activity.addResultExtra("relaunch", true);
                // Besides saving the new preference, records the award-icon hide for the detail
                // and slideshow view.
                AwardsActivity.Companion.sendAwardHideFlurry("detail_slideshow");
                break;
            case TOGGLE_AUTO_HIDE:
                Preferences.setAutohide(!Preferences.getAutohide());
                activity.addResultExtra("relaunch", true);
                break;
            case TOGGLE_CONFIRM_ON_HIDING:
                Preferences.setConfirmHide(!Preferences.getConfirmhide());
                break;
            case TOGGLE_LEFTY:
                Preferences.setLeftHandedMode(!Preferences.getLeftHandedMode());
                activity.addResultExtra("relaunch", true);
                break;
            case QUICK_VIEW:
                params = new HashMap<>();
                // The logged value is the state after the toggle, computed before saving it. If
                // quick view is currently off, "true" is logged and then quick view is switched
                // on.
                params.put("enabled", !Preferences.getQuickView() ? "true" : "false");
                FlurryHelper.logEvent("Settings_Quickview", params);

                Preferences.setQuickView(!Preferences.getQuickView());
                activity.addResultExtra("relaunch", true);
                break;
            case TOGGLE_ADAPTIVE_CARDVIEW:
                params = new HashMap<>();
                params.put("enabled", !Preferences.getAdaptiveCardView() ? "true" : "false");
                FlurryHelper.logEvent("Settings_Event_Adaptive_Cardview", params);

                // Logged the same way as quick view, with the negated current value sent before
                // the save.
                Preferences.setAdaptiveCardView(!Preferences.getAdaptiveCardView());
                activity.addResultExtra("relaunch", true);
                break;
            case HIDE_AWARD_ICONS:
                Preferences.hideAwardIcons(!Preferences.hideAwardIcons());
                activity.addResultExtra("relaunch", true);
                // The list and card variant of the award-hide analytics, after the preference is
                // flipped.
                AwardsActivity.Companion.sendAwardHideFlurry("list_card");
                break;
            case TOGGLE_FULLSCREEN:
                Preferences.setFullscreenToggleVisible(!Preferences.getFullscreenToggleVisible());
                break;
            case VIEW_IMAGES_COMMENTS_SCREEN:
                Preferences.setShowImagesInCommentsScreen(!Preferences.getShowImagesInCommentsScreen());
                break;
            case ENABLE_ELONGATED_IMAGE:
                // Unlike the quick view case, the event is logged after the save and reads the new
                // value back.
                Preferences.setEnableElongatedImageSupport(!Preferences.getEnableElongatedImageSupport());
                params = new HashMap<>();
                params.put("elongated_image_enabled", Preferences.getEnableElongatedImageSupport() ? "true" : "false");
                FlurryHelper.logEvent("elongated_image_enabled", params);
                break;
            case OPEN_GALLERY:
                Preferences.setOpenGallery(!Preferences.getOpenGallery());
                break;
            case TABLET_DESIGN_LANDSCAPE :
                Preferences.setLandscapeTabletDesign(!Preferences.getLandscapeTabletDesign());
                // The settings UI is rebuilt at once only when the device is currently in the
                // orientation whose tablet layout just changed. Relaunch is still flagged in both
                // orientations.
                boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (isLandscape && activity instanceof SettingsActivity)
                {
                    activity.createUI();
                }

                activity.addResultExtra("relaunch", true);
                break;

            case TABLET_DESIGN_PORTRAIT :
                Preferences.setPortraitTabletDesign(!Preferences.getPortraitTabletDesign());
                // Mirror of the landscape case, checking the portrait orientation.
                boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                if (isPortrait && activity instanceof SettingsActivity)
                {
                    activity.createUI();
                }

                activity.addResultExtra("relaunch", true);
                break;
        }
    }

}
