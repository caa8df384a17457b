/*
 * Builds and drives the action bar under a post: vote arrows, a row of icon buttons and an
 * overflow popup menu, with taps sent to a LinkHelper or to block and unblock requests. drawBar
 * must run before updateBar, because it creates one button per entry in the action table and
 * inflates the popup. updateBar then binds a Link and sets menu visibility from login, authorship,
 * moderator and post-type flags. It also moves up to getButtonsCount() visible actions from the
 * menu onto buttons. Block and unblock results come back through the Retrofit callbacks, and
 * broadcasts from other bars keep the menu title and link flag in step.
 */
package com.cysario.baconreader.controlbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.adapters.LinkHelper;
import com.cysario.baconreader.data.Friends;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.ui.main.MainActivity;
import com.cysario.baconreader.utils.CustomError;
import com.cysario.baconreader.utils.DialogHelper;
import com.cysario.baconreader.utils.EventCenter;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.IBREmptyBroadcastReceiver;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses supply the layout-specific parts: the onDrawBar and onUpdateBar hooks, whether
 * buttons stretch, and how many actions get a button. The instance is the click listener for every
 * view it creates, the handler for popup items through morePopupClick, and the callback for block
 * and unblock requests.
 */
public abstract class ControlbarBase implements View.OnClickListener, Callback<Object>, IBREmptyBroadcastReceiver {

	protected final LinearLayout view;
	protected final LinkHelper linkHelper;
	protected boolean allowViewSubreddit; // ability to use go to subreddit option in menu
	protected final Activity activity;
	/**
	 * Refreshed from SessionManager in the constructor, drawBar and updateBar, so it reflects
	 * login state as of the last of those calls.
	 */
	boolean isLoggedIn;

	LinearLayout cardButtons;

	/**
	 * Ordered table of (menu item id, drawable) pairs; index i matches actionButtons[i], and the
	 * order decides which visible actions win a button slot first.
	 */
	private List<Pair<Integer, Integer>> mConvertableActions;
	private ImageView upvoteView, downvoteView;
	/**
	 * Each button's tag holds the menu item id it stands for, which is how onClick routes taps on
	 * buttons that have no view id.
	 */
	private ImageView[] actionButtons;
	private ImageView moreBtn;
	private ImageView saveBtn;
	private View upvoteContainer, downvoteContainer;

	/**
	 * Set in updateBar by a case-insensitive compare of the post author with the current username.
	 */
	boolean isAuthor;
	private ImageView blockUserBtn;
	protected boolean isMod;
	private boolean isSelf; // is a self post
	private boolean isApproved;
	protected boolean excludeFlag;
	private boolean postCanSaved; // logged in, or the post is an image or gallery that can be saved to the device
	private boolean hasCrosspost; // will show action to view original post via crossposting

	/**
	 * Holds every action; after updateBar, an item's visibility in this menu decides whether its
	 * button is shown.
	 */
	PopupMenu morePopup;
	/**
	 * The bound post, set by updateBar and replaced at the start of onAction with the copy
	 * returned by LinksetManager.
	 */
	protected Link link;

	/**
	 * Only looks up the button row; no buttons or popup exist until drawBar runs.
	 */
	ControlbarBase(Activity activity, LinearLayout view, LinkHelper linkHelper, boolean allowViewSubreddit) {
		this.activity = activity;
		this.view = view;
		this.allowViewSubreddit = allowViewSubreddit;
		this.linkHelper = linkHelper;
		this.cardButtons = (LinearLayout)view.findViewById(R.id.cardButtons);
		this.isLoggedIn = SessionManager.hasCurrent();
	}

	public void setAllowViewSubreddit(boolean allowViewSubreddit) {
		this.allowViewSubreddit = allowViewSubreddit;
	}

	public void setExcludeFromPopularAndAll(boolean exclude) { this.excludeFlag = exclude; }

	/**
	 * Final so the subclass hook runs at a fixed point. Buttons are appended to cardButtons with
	 * addView, so each call adds a new set of views after whatever the row already holds.
	 */
	public final void drawBar() {
		cardButtons = (LinearLayout)view.findViewById(R.id.cardButtons);
		isLoggedIn = SessionManager.hasCurrent();
		onDrawBar(); // implementation specific drawing happens here
		// up/down buttons
		upvoteView = (ImageView)cardButtons.findViewById(R.id.upvote_left);
		downvoteView = (ImageView)cardButtons.findViewById(R.id.downvote_left);
		// INVISIBLE rather than GONE, so logged-out users still see the space the arrows take up
		// in the layout.
		if (upvoteView != null) upvoteView.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
		if (downvoteView != null) downvoteView.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
		if (isLoggedIn) {
			// The larger container is the touch target when the layout has one; otherwise the icon
			// itself is. onClick handles the ids of both.
			upvoteContainer = cardButtons.findViewById(R.id.upvote_left_container);
			if (upvoteContainer != null) upvoteContainer.setOnClickListener(this);
			else upvoteView.setOnClickListener(this);
			downvoteContainer = cardButtons.findViewById(R.id.downvote_left_container);
			if (downvoteContainer != null) downvoteContainer.setOnClickListener(this);
			else downvoteView.setOnClickListener(this);
		}

		// create the action buttons.
		mConvertableActions = new ArrayList<>();
		// first is the popup menu item id, second is the icon used when that action is promoted to
		// a button.
		mConvertableActions.add(new Pair<>(R.id.action_edit, R.drawable.ic_ab_edit_white));
		mConvertableActions.add(new Pair<>(R.id.action_delete, R.drawable.ic_ab_delete));
		mConvertableActions.add(new Pair<>(R.id.action_reply, R.drawable.ic_ab_reply_white));
		mConvertableActions.add(new Pair<>(R.id.action_view_original_post, R.drawable.ic_cross_post_white));
		mConvertableActions.add(new Pair<>(R.id.action_link, R.drawable.ic_ab_share_link_white));
		mConvertableActions.add(new Pair<>(R.id.action_hide, R.drawable.ic_ab_hide_white));
		mConvertableActions.add(new Pair<>(R.id.action_save, R.drawable.ic_ab_star_outline_white));
		mConvertableActions.add(new Pair<>(R.id.action_share, R.drawable.ic_ab_share_white));
		mConvertableActions.add(new Pair<>(R.id.action_copy, R.drawable.ic_ab_copy_white));
		mConvertableActions.add(new Pair<>(R.id.action_profile, R.drawable.ic_nd_account_circle_white));
		mConvertableActions.add(new Pair<>(R.id.action_report, R.drawable.ic_report_flag));
		mConvertableActions.add(new Pair<>(R.id.action_block_user, R.drawable.ic_block_user));
		mConvertableActions.add(new Pair<>(R.id.action_subreddit, R.drawable.ic_nd_subreddit_white));
		mConvertableActions.add(new Pair<>(R.id.action_exclude_from_all_popular, R.drawable.ic_nd_subreddit_white));
		mConvertableActions.add(new Pair<>(R.id.action_toggletitle, R.drawable.ic_show_hide_title));
		actionButtons = new ImageView[mConvertableActions.size()];
		for (int i = 0; i < mConvertableActions.size(); i++) {
			Pair<Integer, Integer> pair = mConvertableActions.get(i);
			// Passing 0 as the view id leaves the button without an id, so its taps reach the
			// default branch of onClick and are dispatched by the tag.
			actionButtons[i] = createButton(pair.second, pair.first, 0);

				// References kept so updateBar and the block callbacks can swap these two icons
				// later.
				if (pair.first == R.id.action_save){
					saveBtn = actionButtons[i];
				}
				if (pair.first == R.id.action_block_user){
					blockUserBtn = actionButtons[i];
				}

		}

		// The more button gets a real view id and tag 0, and is handled by the more_button case in
		// onClick rather than through onAction.
		moreBtn = createButton(R.drawable.ic_ab_more_vert_white, 0, R.id.more_button);
		moreBtn.setOnClickListener(this);
		morePopup = new PopupMenu(activity, moreBtn);
		// The link_card menu must contain every id that findItem looks up in this class, because
		// findItem returns null for a missing id and the result is used without a check.
		morePopup.inflate(R.menu.link_card);
		morePopup.setOnMenuItemClickListener(morePopupClick);

		cardButtons.setVisibility(View.INVISIBLE); // hide until updateBar is called
		onPostDrawBar();
	}

	/**
	 * Worked example with getButtonsCount() = 3 and reply, link, hide, save and share visible:
	 * walking the table, edit and delete are hidden (GONE), reply gets a button,
	 * view_original_post is hidden, link and hide get buttons, and with the budget at 0 every
	 * later button is GONE. save and share stay in the menu.
	 */
	public final void updateBar(Link link) {
		this.link = link;
		isLoggedIn = SessionManager.hasCurrent();

		// initial state
		for (int i = 0; i < mConvertableActions.size(); i++) {
			Pair<Integer, Integer> pair = mConvertableActions.get(i);
			// Resets table items to visible because the previous updateBar hid the ones it
			// promoted to buttons; createMenu then hides them again by its rules.
			morePopup.getMenu().findItem(pair.first).setVisible(true);
		}
		cardButtons.setVisibility(View.VISIBLE);

		onUpdateBar(); // implementation specific updating
		// onUpdateBar runs before these flags are recomputed, so inside it they still hold the
		// values from the previously bound link.
		isAuthor = link.author != null && link.author.equalsIgnoreCase(SessionManager.getUsername());
		isSelf = link.is_self != null && link.is_self;
		isMod = SubredditManager.isSubredditModerated(link.subreddit);
		isApproved = link.approved_by != null;
		// True when logged in, or when the URL is an image or gallery that can be saved to the
		// device.
		postCanSaved = SessionManager.hasCurrent() || ImageHelper.canSaveToDevice(link.url) || RedditImage.isGallery(link.url);
		hasCrosspost = LinkProcessor.isCrosspostAvailable(link);
		createMenu();

		// handle visible buttons
		int visibleLeft = getButtonsCount();
		for (int i = 0; i < mConvertableActions.size(); i++) {
			ImageView btn = actionButtons[i];
			if (btn == null) continue;
			Pair<Integer, Integer> pair = mConvertableActions.get(i);
			MenuItem action = morePopup.getMenu().findItem(pair.first);
			// A visible action gets its button and is hidden in the menu, so it appears only once;
			// with no budget left, or when the item is hidden, the button is GONE.
			if (visibleLeft == 0 || !action.isVisible()) {
				btn.setVisibility(View.GONE);
				continue;
			}
			btn.setVisibility(View.VISIBLE);
			action.setVisible(false);
			visibleLeft--;
		}

		// Collects what the popup still shows after promotion, including items that have no
		// button, such as the moderator actions.
		ArrayList<MenuItem> mItems = new ArrayList<>();
		for (int i = 0; i < morePopup.getMenu().size(); i++){
			if (morePopup.getMenu().getItem(i).isVisible()){
				mItems.add(morePopup.getMenu().getItem(i));
			}
		}

		// a single remaining menu item is shown as a button instead
		if (mItems.size() == 1){
			MenuItem action = mItems.get(0);
			// findViewWithTag compares with equals against the boxed item id set as the tag in
			// createButton. Items without a button return null and stay in the menu, so the more
			// button then stays visible for that one item.
			ImageView btn  = cardButtons.findViewWithTag(action.getItemId());
			if (btn != null) {
				btn.setVisibility(View.VISIBLE);
				action.setVisible(false);
			}
		}

		// more button
		moreBtn.setVisibility(morePopup.getMenu().hasVisibleItems() ? View.VISIBLE : View.GONE);

		if (upvoteView != null) upvoteView.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
		if (downvoteView != null) downvoteView.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
		if (isLoggedIn) {
			// Only logged-in users see arrows, so the vote icons are redrawn only in that case.
			votes(link);
			if (upvoteContainer != null) upvoteContainer.setEnabled(isLoggedIn);
			else upvoteView.setEnabled(isLoggedIn);
			if (downvoteContainer != null) downvoteContainer.setEnabled(isLoggedIn);
			else downvoteView.setEnabled(isLoggedIn);
		}
		if (isLoggedIn) {
			// A null saved value counts as not saved.
			boolean saved = link.saved != null ? link.saved : false;
			saveBtn.setImageResource(saved ? R.drawable.ic_ab_star_orange : R.drawable.ic_ab_ab_star_outline_white);
			morePopup.getMenu().findItem(R.id.action_save).setTitle(saved ? "Unsave" : "Save");
		}
		// The block button follows author_is_blocked; it stays hidden for one's own posts through
		// createMenu.
		if (!isAuthor && isLoggedIn && blockUserBtn != null) {
			blockUserBtn.setImageResource(link.author_is_blocked ? R.drawable.ic_unblock_user : R.drawable.ic_block_user);
		}
		onPostUpdateBar();
	}

	//---------------------------Scaffold------------------------------------//

	protected void onDrawBar() {
	}

	protected void onUpdateBar() {
	}

	protected abstract boolean useWideButtons(); // if true, will use a weight to spread out buttons

	/**
	 * Maximum number of visible actions to promote from the menu to buttons; 0 leaves everything
	 * in the menu except the single-item case in updateBar.
	 */
	protected abstract int getButtonsCount();

	private void onPostDrawBar() {
	}

	private void onPostUpdateBar() {
	}

	//---------------------------Utils------------------------------------//

	private void votes(Link link) {
		// likes is a tri-state Boolean: true means upvoted, false means downvoted, and null means
		// no vote. The active direction gets the colored icon and the other gets the white one.
		if (link.likes != null) {
			if (link.likes) {
				upvoteView.setImageResource(R.drawable.ic_ab_upvote_36dp);
				downvoteView.setImageResource(R.drawable.ic_ab_downvote_white_36dp);
			} else {
				upvoteView.setImageResource(R.drawable.ic_ab_upvote_white_36dp);
				downvoteView.setImageResource(R.drawable.ic_ab_downvote_36dp);
			}
		} else {
			upvoteView.setImageResource(R.drawable.ic_ab_upvote_white_36dp);
			downvoteView.setImageResource(R.drawable.ic_ab_downvote_white_36dp);
		}
	}

	private void createMenu() {
		boolean isModerator = isLoggedIn && isMod;
		// Editing is offered only for the user's own self posts; delete needs only authorship.
		morePopup.getMenu().findItem(R.id.action_edit).setVisible(isLoggedIn && isAuthor && isSelf);
		morePopup.getMenu().findItem(R.id.action_delete).setVisible(isLoggedIn && isAuthor);
		morePopup.getMenu().findItem(R.id.action_view_original_post).setVisible(hasCrosspost);
		morePopup.getMenu().findItem(R.id.action_link).setVisible(!isSelf);
		morePopup.getMenu().findItem(R.id.action_hide).setVisible(isLoggedIn);
		morePopup.getMenu().findItem(R.id.action_save).setVisible(postCanSaved);
		// Shown even when logged out; report() then asks the user to log in.
		morePopup.getMenu().findItem(R.id.action_report).setVisible(!isAuthor);
		MenuItem menuItem = morePopup.getMenu().findItem(R.id.action_block_user);
		// The title follows the current block state; the item is hidden for the user's own posts
		// and when logged out.
		if (link != null && activity != null && !isAuthor && isLoggedIn) {
			menuItem.setTitle(link.author_is_blocked ? activity.getString(R.string.action_unblock_user) : activity.getString(R.string.action_block_user));
			menuItem.setVisible(true);
		} else {
			menuItem.setVisible(false);
		}
		// Moderator tools depend on SubredditManager's moderated list for the post's subreddit;
		// approve is hidden once approved_by is set.
		morePopup.getMenu().findItem(R.id.action_spam).setVisible(isLoggedIn && isMod);
		morePopup.getMenu().findItem(R.id.action_remove).setVisible(isLoggedIn && isMod);
		morePopup.getMenu().findItem(R.id.action_approve).setVisible(isLoggedIn && isMod && !isApproved);
		morePopup.getMenu().findItem(R.id.action_give_gold).setVisible(isLoggedIn && !isAuthor);
		morePopup.getMenu().findItem(R.id.action_view_awards);
		morePopup.getMenu().findItem(R.id.action_subreddit).setVisible(allowViewSubreddit);
		morePopup.getMenu().findItem(R.id.action_exclude_from_all_popular).setVisible(isLoggedIn && excludeFlag);
		morePopup.getMenu().findItem(R.id.action_reply).setVisible(isLoggedIn);
		morePopup.getMenu().findItem(R.id.action_mark_nsfw).setVisible(isModerator);
		morePopup.getMenu().findItem(R.id.action_lock_comments).setVisible(isModerator);
		// postCreateMenu hides this again and shows it only for moderators, with a title that
		// matches the sticky state.
		morePopup.getMenu().findItem(R.id.action_toggle_sticky).setVisible(isModerator);
		postCreateMenu();
	}

	protected void onPostCreateMenu() {
	}

	/**
	 * Sets labels from the link's current NSFW, lock, distinguish and sticky state. onAction calls
	 * it after each moderator toggle so the labels flip at once.
	 */
	private void postCreateMenu(){
		boolean isModerator = isLoggedIn && isMod;
		morePopup.getMenu().findItem(R.id.action_mark_nsfw).setTitle(link.isNSFW() ? R.string.mark_post_nsfw_off : R.string.mark_post_nsfw_on);
		morePopup.getMenu().findItem(R.id.action_lock_comments).setTitle(link.locked ? R.string.label_unlock_comments : R.string.label_lock_comments);
		// Distinguish is offered only to a moderator on their own post.
		morePopup.getMenu().findItem(R.id.action_toggle_distinguish).setVisible(false);
		morePopup.getMenu().findItem(R.id.action_toggle_sticky).setVisible(false);
		if (isModerator && isAuthor){
			morePopup.getMenu().findItem(R.id.action_toggle_distinguish).setVisible(true).setTitle(link.isDistinguish() ? R.string.label_mod_undistinguish : R.string.label_mod_distinguish);
		}
		if (isModerator){
			morePopup.getMenu().findItem(R.id.action_toggle_sticky).setVisible(true).setTitle(link.isSticky() ? R.string.remove_announcement : R.string.make_announcement);
		}
		onPostCreateMenu();
	}

	/**
	 * Makes a 44dp square button whose tag is the action id and whose view id is set only when
	 * positive. Buttons are appended in call order, so the row follows the table order with the
	 * more button last.
	 */
	ImageView createButton(int resId, int action, int id) {
		ImageView btn = new ImageView(activity);
		if (id > 0) btn.setId(id);
		btn.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(44), Utils.dpToPx(44)));
		btn.setBackgroundResource(ThemeHelper.getResourceId(R.attr.bg_clickable_transparent));
		btn.setScaleType(ImageView.ScaleType.CENTER);
		btn.setImageResource(resId);
		btn.setTag(action);
		btn.setOnClickListener(this);
		// With wide buttons each gets weight 1, spreading the buttons evenly across the row.
		if (useWideButtons()) ((LinearLayout.LayoutParams)btn.getLayoutParams()).weight = 1f;
		cardButtons.addView(btn);
		return btn;
	}

	/**
	 * Popup taps share onAction with the buttons; its false result for unknown ids tells the popup
	 * the item was not handled.
	 */
	private PopupMenu.OnMenuItemClickListener morePopupClick = item -> ControlbarBase.this.onAction(item.getItemId());

	private boolean onAction(int action) {
		// Refreshes the bound post so every action below works on the copy LinksetManager holds.
		link = LinksetManager.getLink(link);
		switch (action) {
		case R.id.action_edit:
			if (activity!=null)
			ExtensionHelperKt.log("release602", activity.getClass().getSimpleName() + " ControlbarBase Action edit performed", true);
			linkHelper.onEdit(link);
			break;
		case R.id.action_delete:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action delete performed", true);
			linkHelper.onDelete(link);
			break;
		case R.id.action_report:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action report performed", true);
			report();
			break;
		case R.id.action_block_user:
			ExtensionHelperKt.log("BR-1006",
					"ControlbarBase" + " Block_User menu action clicked", true);
			// Requires a post with a non-empty author; otherwise the tap does nothing.
			if (link != null && !TextUtils.isEmpty(link.author) && morePopup != null && cardButtons != null) {
				MenuItem blockUser = morePopup.getMenu().findItem(action);
				// Disables the menu item and button to stop repeated taps. The 1000 ms timer
				// re-enables them, and so do the request callbacks.
				blockUser.setEnabled(false);
				if (blockUserBtn != null) blockUserBtn.setEnabled(false);
				// re-enable after a short delay to avoid repeated taps
				cardButtons.postDelayed(() -> {
					blockUser.setEnabled(true);
					if (blockUserBtn != null) blockUserBtn.setEnabled(true);
				}, 1000L);
				if (!link.author_is_blocked) {
					// hashCode is sent as the event source so this bar can ignore its own
					// broadcast; this receives the Retrofit result.
					Friends.blockUser(activity, this.hashCode(), link.author, this);
				} else {
					Friends.unblockUser(activity, this.hashCode(), link.author, this);
				}
			}
			break;
		case R.id.action_hide:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action hide performed", true);
			linkHelper.onHide(link);
			break;
		case R.id.action_subreddit:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action go-to-subreddit performed", true);
			// Opens MainActivity on the post's subreddit, passing the RedditId string under the
			// "redditId" extra.
			RedditId rId = new RedditId(link.subreddit, false);
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("redditId", rId.toString());
			activity.startActivity(intent);
			break;
		case R.id.action_save:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action save performed", true);
			linkHelper.onSave(link);
			break;
		case R.id.action_reply:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action reply performed", true);
			linkHelper.onReply(link);
			break;
		case R.id.action_view_original_post:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action view-original-post performed", true);
			LinkProcessor.handleCrosspost(activity, link);
			break;
		case R.id.action_share:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action share performed", true);
			linkHelper.onShare(link);
			break;
		case R.id.action_link:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action link performed", true);
			linkHelper.onLink(link);
			break;
		case R.id.action_copy:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action copy performed", true);
			linkHelper.onCopy(link);
			break;
		case R.id.action_flair:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action flair performed", true);
			linkHelper.onFlairLink(link);
			break;
		case R.id.action_give_gold:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action give-gold performed", true);
			linkHelper.onGiveGold(link);
			break;
		case R.id.action_profile:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action view-profile performed", true);
			linkHelper.onProfile(link);
			break;
		case R.id.action_view_awards:
			if (activity!=null)
			ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action view-awards performed", true);
			linkHelper.onViewAwards(link);
			break;
			case R.id.action_spam:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action spam performed", true);
				linkHelper.onSpam(link);
				break;
			case R.id.action_remove:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action remove performed", true);
				linkHelper.onRemove(link);
				break;
			case R.id.action_approve:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action approve performed", true);
				linkHelper.onApprove(link);
				break;
			case R.id.action_fullscreen:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action fullscreen performed", true);
				// action_fullscreen has no entry in the button table, so only the popup can
				// trigger it. The preference is flipped first, then listeners are told through
				// EventCenter.
				Preferences.setFullscreenModeDetails(!Preferences.getFullscreenModeDetails());
				EventCenter.send("DETAIL_FULLSCREEN", null);
				break;
			case R.id.action_toggletitle:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action toggle-title performed", true);
				Preferences.setShowDetailTitle(!Preferences.getShowDetailTitle());
				EventCenter.send("TOGGLE_TITLE", null);
				break;
			case R.id.action_toggle_distinguish:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action toggle-distinguish performed", true);
				// Flips the local state first, so the helper receives the new value and
				// postCreateMenu shows the opposite label.
				link.distinguished = link.isDistinguish() ? null : "moderator";
				linkHelper.onPostDistinguish(link, link.isDistinguish());
				postCreateMenu();
				break;
			case R.id.action_toggle_sticky:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action toggle-sticky performed", true);
				link.stickied = !link.isSticky();
				linkHelper.onPostStickied(link, link.isSticky());
				postCreateMenu();
				break;
			case R.id.action_lock_comments:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action lock-comments performed", true);
				// Unlike the other toggles, the requested state is passed without writing it to
				// link.locked first.
				linkHelper.onLockComments(link, !link.locked);
				postCreateMenu();
				break;
			case R.id.action_mark_nsfw:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action mark-nsfw performed", true);
				// over_18 is flipped locally, then the new NSFW state goes to the helper.
				link.over_18 = !link.isNSFW();
				linkHelper.onMarkNSFW(link, link.isNSFW());
				postCreateMenu();
				break;
			case R.id.action_exclude_from_all_popular:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action exclude-from-all-n-popular performed", true);
				linkHelper.onExcludeFromAllandPopular(link);
				break;
			default:
				// Ids not listed here are reported as unhandled.
				return false;
		}
		return true;
	}

	/**
	 * Reporting needs a login; otherwise the login prompt opens with request code 10231. The
	 * activity must be a FragmentActivity for the dialog cast.
	 */
	private void report() {
		if (isLoggedIn) {
			ReportDialog.instance(link).show(((FragmentActivity)activity).getSupportFragmentManager(), "ReportDialog");
		} else {
			DialogHelper.loginRequiredDialog(activity, 10231);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.upvote_left_container:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action upvote-left-container performed", true);
				linkHelper.onUp(link);
				// The container cases redraw the arrow icons right after the vote call.
				votes(link);
				break;
			case R.id.upvote_left:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action upvote-left performed", true);
				linkHelper.onUp(link);
				break;
			case R.id.downvote_left_container:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action downvote-left-container performed", true);
				linkHelper.onDown(link);
				votes(link);
				break;
			case R.id.downvote_left:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action downvote-left performed", true);
				linkHelper.onDown(link);
				break;
			case R.id.more_button:
				if (activity!=null)
				ExtensionHelperKt.log("release602",activity.getClass().getSimpleName() + " ControlbarBase Action more performed", true);
				morePopup.show();
				break;
			default:
				onAction((Integer)view.getTag());
				break;
		}
	}

	@Override
	public void onBroadcastReceived(String action, Context c, Intent i) {
		// Ignores broadcasts once the activity is no longer alive.
		if(!ExtensionHelperKt.isAlive(activity)) return;
		switch (action) {
			case "Unblock User":
				// Handles block state changes made by other bars. It skips events from this
				// instance, events with no username, and users other than this post's author. Only
				// the menu title and the link flag change here; the icon follows on the next
				// updateBar.
				if (i != null && "com.cysario.baconreader.action.user.unblocked".equals(i.getAction())) {
					String userName = i.getStringExtra("extra.username");
					// -1 is the fallback when the intent has no source hash.
					int eventHash = i.getIntExtra("extra.source", -1);
					// ignore events sent by this instance
					if (eventHash == this.hashCode() || TextUtils.isEmpty(userName)) break;
					if (link == null || link.author == null || !link.author.equalsIgnoreCase(userName)) break;
					ExtensionHelperKt.log("BR-1006",
							"ControlbarBase"
									+ " onBroadcastReceived "
									+ action
									+ " SourceHash: "
									+ eventHash
									+ " CurrentHash: "
									+ this.hashCode(), false);
					morePopup.getMenu().findItem(R.id.action_block_user).setTitle(activity.getString(R.string.action_block_user));
					if (link != null) link.author_is_blocked = false;
				}
				break;
			case "Block User":
				if (i != null && "com.cysario.baconreader.action.user.blocked".equals(i.getAction())) {
					String userName = i.getStringExtra("extra.username");
					int eventHash = i.getIntExtra("extra.source", -1);
					// ignore events sent by this instance
					if (eventHash == this.hashCode() || TextUtils.isEmpty(userName)) break;
					if (link == null || link.author == null || !link.author.equalsIgnoreCase(userName)) break;
					ExtensionHelperKt.log("BR-1006",
							"ControlbarBase"
									+ " onBroadcastReceived "
									+ action
									+ " SourceHash: "
									+ eventHash
									+ " CurrentHash: "
									+ this.hashCode(), false);
					morePopup.getMenu().findItem(R.id.action_block_user).setTitle(activity.getString(R.string.action_unblock_user));
					if (link != null) link.author_is_blocked = true;
				}
				break;
		}
	}

	@Override
	public void onResponse(Call<Object> call, Response<Object> response) {
		// The request tag from apiTag says which call finished; untagged calls are ignored.
		if(!ExtensionHelperKt.isAlive(activity)) return;
		String tag = ExtensionHelperKt.apiTag(call);
		if(tag != null){
			switch (tag){
				case "Block User":
					Toast.makeText(activity,R.string.notify_msg_blocked_successfully,
							Toast.LENGTH_LONG).show();
					if (morePopup != null) {
						MenuItem menuItem = morePopup.getMenu().findItem(R.id.action_block_user);
						menuItem.setTitle(activity.getString(R.string.action_unblock_user));
						// Re-enabling here can end the tap lockout before the 1000 ms timer fires.
						menuItem.setEnabled(true);
					}
					if (blockUserBtn != null) {
						blockUserBtn.setEnabled(true);
						blockUserBtn.setImageResource(R.drawable.ic_unblock_user);
					}
					// Updating the flag makes the next tap send the opposite request.
					if (link != null) link.author_is_blocked = true;
					break;
				case "Unblock User":
					Toast.makeText(activity,R.string.notify_msg_unblocked_successfully,Toast.LENGTH_LONG).show();
					if (morePopup != null) {
						MenuItem menuItem = morePopup.getMenu().findItem(R.id.action_block_user);
						menuItem.setTitle(activity.getString(R.string.action_block_user));
						menuItem.setEnabled(true);
					}
					if (blockUserBtn != null){
						blockUserBtn.setEnabled(true);
						blockUserBtn.setImageResource(R.drawable.ic_block_user);
					}
					if (link != null) link.author_is_blocked = false;
					break;
				default:
					ExtensionHelperKt.log("BR-1006",
							"ControlbarBase"
									+ " onResponse"
									+ " : NO Tag found", true);
			}
		}

	}

	@Override
	public void onFailure(Call<Object> call, Throwable t) {
		// Failures re-enable the controls without changing the block state or icon.
		if(!ExtensionHelperKt.isAlive(activity)) return;
		String tag = ExtensionHelperKt.apiTag(call);
		if(tag != null) {
			switch (tag) {
				case "Block User":
					if (morePopup != null) morePopup.getMenu().findItem(R.id.action_block_user).setEnabled(true);
					if (blockUserBtn != null) blockUserBtn.setEnabled(true);
					// A scope error on blocking opens a login prompt for the feature; any other
					// error shows a try-again toast.
					if (t instanceof CustomError.ScopeError){
						DialogHelper.showLoginPromptForFeatureAccess(activity,
								activity.getString(R.string.notify_msg_feature_block_user));
					}else {
						Toast.makeText(activity, R.string.notify_msg_try_again_later, Toast.LENGTH_LONG).show();
					}
					break;
				// Unblock failures always show the try-again toast, whatever the error type.
				case "Unblock User":
					Toast.makeText(activity, R.string.notify_msg_try_again_later, Toast.LENGTH_LONG).show();
					if (morePopup != null) morePopup.getMenu().findItem(R.id.action_block_user).setEnabled(true);
					if (blockUserBtn != null) blockUserBtn.setEnabled(true);
					break;
				default:
					ExtensionHelperKt.log("BR-1006",
							"ControlbarBase"
									+ " onFailure: NO Tag found", true);
			}
		}
	}
}
