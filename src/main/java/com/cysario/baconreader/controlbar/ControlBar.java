/*
 * Builds a row of ControlBarButtons inside a parent's controlbar view and shows or hides that row
 * with animations. setButton adds buttons in order. Once buttonCount buttons are placed on a
 * device without a permanent menu key, the last inline button is pulled out and an overflow button
 * takes its place. The overflow button opens a PopupMenu listing every hidden, visible button by
 * its text. Choosing an item clicks the matching button, so hidden buttons reuse their own click
 * listeners.
 */
package com.cysario.baconreader.controlbar;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;

public class ControlBar {
	/**
	 * Shared by all bars: records whether the latest show or hide call on any bar left it shown.
	 */
	public static volatile boolean isControlBarShownLast = true;

	final static String ACTION_GIVEGOLD = "Give Award";
	final static String ACTION_VIEW_ORIGINAL_POST = "View Original Post";
	final static String ACTION_VIEW_AWARDS = "View Award Details";
	final static String ACTION_COMMENT = "Comment";
	final static String ACTION_SAVE = "Save";
	final static String ACTION_UNSAVE = "Unsave";
	final static String ACTION_COPY = "Copy";
	final static String ACTION_UPVOTE = "Upvote";
	final static String ACTION_DOWNVOTE = "Downvote";
	final static String ACTION_REPORT = "Report";
	final static String ACTION_SPAM = "Spam";
	final static String ACTION_APPROVE = "Approve";
	final static String ACTION_REMOVE = "Remove";
	final static String ACTION_HIDE = "Hide post";
	final static String ACTION_UNHIDE = "Unhide post";
	final static String ACTION_MARK_NSFW = "ACTION_MARK_NSFW";
	final static String ACTION_LOCK_POST = "ACTION_LOCK_POST";
	public final static String ACTION_MAKE_ANNOUNCEMENT = "ACTION_MAKE_ANNOUNCEMENT";
	final static String ACTION_PROFILE = "Profile";
	final static String ACTION_SHARE = "Share";
	final static String ACTION_VIEWCOMMENTS = "View comments";
	final static String ACTION_SHOWCONTEXT = "Show context";
	final static String ACTION_EDIT = "Edit post";
	final static String ACTION_DELETE = "Delete post";
	final static String ACTION_TITLE = "Show/Hide Title";
	final static String ACTION_GOTOSUBREDDIT = "View Subreddit";
	final static String ACTION_OPEN_LINK = "Open link";
	final static String ACTION_EXCLUDE_FROM_ALL_POPULAR = "Exclude from r/all and r/popular";
	final static String ACTION_FLAIR_POST = "Flair Post";
	final static String ACTION_ENABLE = "Enable inbox replies";
	final static String ACTION_DISABLE = "Disable inbox replies";

	/**
	 * Number of row slots before further buttons go to the overflow menu.
	 */
	final int buttonCount;

	public boolean isControlBarShown;
	protected Activity activity;
	protected View parent;
	LinearLayout buttonsHolder;
	ArrayList<ControlBarButton> buttons = new ArrayList<ControlBarButton>();
	ControlBarButton overflowButton;
	private PopupMenu popup;
	/**
	 * Matches by title among hidden, visible buttons; if two share a title, the later one in the
	 * list wins.
	 */
	private PopupMenu.OnMenuItemClickListener popupClick = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			ControlBarButton selected = null;
			for(ControlBarButton btn : buttons) {
				if (btn.isHidden() && btn.isVisible() && btn.text.equals(menuItem.getTitle()))
					selected = btn;
			}
			if (selected != null) {
				selected.performClick();
			}
			return true;
		}
	};

	public ControlBar(Activity activity, View parent, int buttonCount) {
		this.activity = activity;
		this.parent = parent;
		this.buttonCount = buttonCount;
		this.buttonsHolder = (LinearLayout)parent.findViewById(R.id.controlbar);
	}

	public ControlBarButton setButton(int text) {
		return setButton(activity.getString(text));
	}

	public ControlBarButton setButton(String text) {
		// The button constructor already adds its view to the holder; setHidden below removes it
		// again for overflow entries.
		final ControlBarButton button = new ControlBarButton(buttonsHolder);
		button.setText(text);

		// Example with buttonCount 3: the fourth call hides the third button, adds the overflow
		// button, then hides the fourth, leaving two buttons plus overflow inline; later calls
		// only hide. With a permanent menu key no overflow button is made and extra buttons are
		// simply hidden.
		if (buttons.size() == buttonCount && !Utils.hasPermanentMenuKey(activity)) {
			if (buttons.size() > 0)
				buttons.get(buttons.size() - 1).setHidden(true);
			overflowButton = setOverflowButton(buttonsHolder, false);
		}

		if (buttons.size() >= buttonCount)
			button.setHidden(true);

		buttons.add(button);
		return button;
	}

	public ControlBarButton setOverflowButton(LinearLayout holder, boolean isText) {
		final ControlBarButton overflow = new ControlBarButton(holder, isText);
		overflow.setImage(ThemeHelper.getResourceId(R.attr.ic_more_vert));
		overflow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new popup is built on each click so it reflects the buttons' current hidden
				// and visible flags.
				popup = new PopupMenu(activity, overflow.button);
				popup.setOnMenuItemClickListener(popupClick);
				for (ControlBarButton btn: buttons) {
					if (btn.isHidden() && btn.isVisible())
						popup.getMenu().add(btn.text);
				}
				popup.show();
			}
		});

		return overflow;
	}

	/**
	 * Does nothing until setButton has created an overflow button.
	 */
	public void openMenu() {
		if (overflowButton != null)
			overflowButton.performClick();
	}

	/**
	 * Clears the views and drops the activity and parent; after this, show and hide calls fall
	 * through their null checks.
	 */
	public void onDestroy() {
		buttonsHolder.removeAllViews();
		parent.findViewById(R.id.controlbar).setVisibility(View.GONE);
		activity = null;
		parent = null;
	}

	/**
	 * overflowButton is not reset here, and its view is removed along with the others.
	 */
	public void removeButtons() {
		buttonsHolder.removeAllViews();
		buttons.clear();
	}

	public void hideInstantly(){
		if (parent != null && !activity.isFinishing() && parent.findViewById(R.id.controlbar) != null) {
			isControlBarShown = false;
			isControlBarShownLast = false;
			parent.findViewById(R.id.controlbar).setVisibility(View.GONE);
		}
	}

	public void hide(){
		// The flags change before the animation ends. onAnimationEnd sets the view to GONE only if
		// no show came in meanwhile, so a quick show keeps the bar visible.
		if (isControlBarShown) {
			if (activity != null && !activity.isFinishing() && parent.findViewById(R.id.controlbar) != null) {
				Animation anim = getAnimationControlBarHide();
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (!isControlBarShown)
							hideInstantly();
					}
				});

				isControlBarShown = false;
				isControlBarShownLast = false;
				parent.findViewById(R.id.controlbar).startAnimation(anim);
			}
		}
	}

	public void showInstantly(){
		if (activity != null && !activity.isFinishing() && parent.findViewById(R.id.controlbar) != null) {
			isControlBarShown = true;
			isControlBarShownLast = true;
			parent.findViewById(R.id.controlbar).setVisibility(View.VISIBLE);
		}
	}

	public void show() {
		if (!isControlBarShown) {
			if (activity != null && !activity.isFinishing() && parent.findViewById(R.id.controlbar) != null) {
				// The view is made visible first so the show animation has something to draw.
				showInstantly();
				Animation anim = getAnimationControlBarShow();
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {}
				});

				isControlBarShown = true;
				isControlBarShownLast = true;
				parent.findViewById(R.id.controlbar).startAnimation(anim); 
			}
		}
	}

	/**
	 * Protected so subclasses can supply their own show and hide animations.
	 */
	protected Animation getAnimationControlBarShow() {
		return AnimationUtils.loadAnimation(activity, R.anim.controlbar_show);
	}

	protected Animation getAnimationControlBarHide() {
		return AnimationUtils.loadAnimation(activity, R.anim.controlbar_hide);
	}

	/**
	 * Both orientation hooks do nothing here and are left for subclasses to override.
	 */
	public void onOrientationChanged(Configuration config) {
		// intentionally empty
	}

	public void onOrientationChanged(boolean hide) {
		// intentionally empty
	}
}
