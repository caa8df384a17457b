/*
 * Builds the action bar shown for a Link or Comment, choosing each button from login state,
 * authorship, moderator status, post type and flags set beforehand. updateButtons stores the post,
 * detaches touch handling from the previous buttons, calls removeButtons, then adds buttons whose
 * clicks forward to the PostControlListener, and finally reattaches the touch and long-click
 * listeners and the holder tag. The setters and the public listener fields are read only while
 * updateButtons runs, so they must be set before it to take effect. Many actions first call the
 * holder-dismiss listener.
 */
package com.cysario.baconreader.controlbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.DetailActivity;
import com.cysario.baconreader.ui.main.MainActivity;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.R;
import com.cysario.baconreader.adapters.LinkHelper;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.ThingData;
import com.cysario.baconreader.utils.DialogHelper;
import com.cysario.baconreader.utils.ThemeHelper;

public class PostControlBar<T extends ThingData> extends ControlBar {
	private T post;
	private PostControlListener<T> listener;
	/**
	 * No-op default, so click handlers can call onHolderDismiss without a null check; the
	 * constructor replaces it when a listener is given.
	 */
	private OnHolderDismissListener holderDismissListener = new OnHolderDismissListener();
	/**
	 * Set as the tag of each button by setOther(true) and cleared again by setOther(false).
	 */
	private Object holder;

	private ControlBarButton upButton;
	private ControlBarButton downButton;
	private ControlBarButton editButton;
	private ControlBarButton deleteButton;
	private ControlBarButton replyButton;
	private ControlBarButton linkButton;
	private ControlBarButton hideButton;
	private ControlBarButton saveButton;
	private ControlBarButton commentsButton;
	private ControlBarButton originalPostButton;
	private ControlBarButton shareButton;
	private ControlBarButton reportButton;
	private ControlBarButton spamButton;
	private ControlBarButton removeButton;
	private ControlBarButton approveButton;
	private ControlBarButton ignoreButton;
	private ControlBarButton profileButton;
	private ControlBarButton flairButton;
	private ControlBarButton copyButton;
	private ControlBarButton distinguishButton;
	private ControlBarButton unnsfwButton;
	private ControlBarButton titleButton;
	private ControlBarButton lockPost;
    private ControlBarButton disableInboxRepliesButton;
    private ControlBarButton markNSFWButton;
    private ControlBarButton giveGoldButton;
    private ControlBarButton goToSubredditButton;
	private ControlBarButton excludeFromAllAndPopular;

	private ControlBarButton viewAwardsButton;

	/**
	 * Recomputed on every updateButtons; the Report click handler reads this field at click time
	 * rather than a captured local.
	 */
	private boolean isLoggedIn;
	private boolean isAuthor;
	/**
	 * Set through setAllowViewSubreddit; View Subreddit is added only for links when this is true.
	 */
	private boolean allowViewSubreddit;
	private boolean excludeFlag;

	public PostControlBar(Activity activity, View parent, OnHolderDismissListener dismissListener, PostControlListener<T> listener,
            Object holder, int height) {
		super(activity, parent, height);
		this.listener = listener;
		this.holder = holder;

		// A null dismissListener keeps the no-op default created with the field.
		this.holderDismissListener = dismissListener != null ? dismissListener : this.holderDismissListener;

	}

	/**
	 * Rebuilds the buttons for the given post, which may be a Link, a Comment or another
	 * ThingData; the old buttons' touch handling is removed first and attached again only once the
	 * new set is complete.
	 */
	public void updateButtons(T post) {
		this.post = post;
		setOther(false);
		removeButtons();

		// A null post leaves the bar with no buttons; setOther(true) is skipped, though
		// setOther(false) has already given the parent view the current listeners.
		if (this.post == null) { return; }

		// is_self is a Boolean, so it is null-checked before unboxing and a null value counts as
		// not self.
		boolean isSelf = post instanceof Link && ((Link) post).is_self != null && ((Link) post).is_self;
		String author = null;
		String subreddit = null;
		// Only Link and Comment fill these in; any other ThingData keeps author null (so isAuthor
		// is false), likes null (no vote checked) and subreddit null.
		Boolean likes = null;
		Boolean saved = null;
		boolean isApproved = false;
		if (post instanceof Link) {
			author = ((Link) post).author;
			likes = ((Link) post).likes;
			isApproved = ((Link) post).approved_by != null;
			subreddit = ((Link) post).subreddit;
		}
		if (post instanceof Comment) {
			author = ((Comment) post).author;
			likes = ((Comment) post).likes;
			isApproved = ((Comment) post).approved_by != null;
			subreddit = ((Comment) post).subreddit;
		}
		isLoggedIn = SessionManager.hasCurrent();
		// Case-insensitive match against the session user; a null author never matches.
		isAuthor = (author != null) && author.equalsIgnoreCase(SessionManager.getUsername());
		boolean isModerator = SubredditManager.isSubredditModerated(subreddit);

		if (isLoggedIn) {
			upButton = setButton("Upvote");
			upButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_voteup_36dp));
			// likes is three-state: true checks Upvote, false checks Downvote, null checks
			// neither.
			upButton.setChecked(likes != null && likes);
			upButton.setOnClickListener(v -> {
                listener.onUp(post);
                // Only the opposite button is unchecked here; this button's own checked state is
                // not changed in this handler.
                if (downButton != null) {
                    downButton.setChecked(false);
                }
            });
		}

		if (isLoggedIn) {
			downButton = setButton("Downvote");
			downButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_votedown_36dp));
			downButton.setChecked(likes != null && !likes);
			downButton.setOnClickListener(v -> {
                listener.onDown(post);
                if (upButton != null) {
                    upButton.setChecked(false);
                }
            });
		}

		// Edit is offered only to the author, and only for self links and for comments.
		if (isLoggedIn && isAuthor && ((post instanceof Link && isSelf) || post instanceof Comment)) {
			editButton = setButton("Edit post");
			editButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_edit));
			editButton.setOnClickListener(v -> {
                holderDismissListener.onHolderDismiss();

                listener.onEdit(post);
            });
		}

		if (isLoggedIn && isAuthor) {
			deleteButton = setButton("Delete post");
			deleteButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_delete));
			// Delete is shown to the author for any post type, with no confirmation step in this
			// class.
			deleteButton.setOnClickListener(v -> listener.onDelete(post));
		}

		if (isLoggedIn) {
			replyButton = setButton("Comment");
			replyButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_reply));
			replyButton.setOnClickListener(v -> {
                holderDismissListener.onHolderDismiss();

                // For a comment the parent link is looked up by link_id; if it is not found, link
                // stays null and the reply goes ahead without the archived or locked checks.
                Link link = null;
                if (post instanceof Link) {
                    link = (Link) post;
                }
                if (post instanceof Comment) {
                    link = DBManager.findLink(((Comment) post).link_id);
                }

                Integer errorMessageStringResId = null;
                if (link != null) {
                    // Archived is checked first, so an archived and locked link shows the archived
                    // message; a locked link blocks only non-moderators, e.g. locked=true with
                    // isModerator=true sets no error and onReply runs.
                    if (link.archived) {
                        errorMessageStringResId = R.string.label_reply_archived_post;
                    } else if (link.locked && !isModerator) {
                        errorMessageStringResId = R.string.label_reply_locked_post;
                    }

                    if (errorMessageStringResId != null) {
                        // Both cases share the same dialog title; only the message differs.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.label_reply_archived_post_title)
                                .setMessage(errorMessageStringResId)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }

                if (errorMessageStringResId == null) {
                    listener.onReply(post);
                }
            });
		}

		if (post instanceof Link) {
			commentsButton = setButton("View comments");
			commentsButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_comments));
			// The listener is cast to LinkHelper when clicked, so for Link posts the listener must
			// implement LinkHelper or the click throws ClassCastException.
			commentsButton.setOnClickListener(v -> {
                holderDismissListener.onHolderDismiss();

                ((LinkHelper) listener).onComments((Link) post);
            });
		}

		if (post instanceof Link && LinkProcessor.isCrosspostAvailable((Link) post)) {
			originalPostButton = setButton("View Original Post");
			originalPostButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_original_post));
			originalPostButton.setOnClickListener(v -> LinkProcessor.handleCrosspost(activity, (Link) post));
		}

		if (post instanceof Link) {
			linkButton = setButton("Open link");
			linkButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_link));
			linkButton.setOnClickListener(v -> listener.onLink(post));
		}

		if (isLoggedIn && post instanceof Link) {
			// The label reflects the hidden flag when the bar was built and is not updated on
			// click.
			hideButton = setButton(((Link) post).hidden ? "Unhide post" : "Hide post");
			hideButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_hide));
			hideButton.setOnClickListener(v -> listener.onHide(post));
		}

		// Links get Save when logged in or when their URL can be saved to the device; comments get
		// it only when logged in.
		if ((post instanceof Link && (isLoggedIn || ImageHelper.canSaveToDevice(((Link) post).url))) || (post instanceof Comment && isLoggedIn)) {
			saved = post instanceof Link ? ((Link) post).saved : saved;
			saved = post instanceof Comment ? ((Comment) post).saved : saved;

			// Icon and label both follow the saved flag read just above, e.g. saved=true gives the
			// active icon and "Unsave".
			int resId = saved ? ThemeHelper.getResourceId(R.attr.ic_controlbar_favorite_active) : ThemeHelper.getResourceId(R.attr.ic_controlbar_favorite);
			String label = saved ? "Unsave" : "Save";
			saveButton = setButton(label);
			saveButton.setImage(resId);
			saveButton.setOnClickListener(v -> {
                holderDismissListener.onHolderDismiss();

                listener.onSave(post);
            });
		}

		// Share, Copy, Profile and View Award Details are added for every non-null post regardless
		// of login.
		shareButton = setButton("Share");
		shareButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_share));
		shareButton.setOnClickListener(v -> {
            holderDismissListener.onHolderDismiss();

            listener.onShare(post);
        });

		copyButton = setButton("Copy");
		copyButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_copy));
		copyButton.setOnClickListener(v -> {
            holderDismissListener.onHolderDismiss();

            listener.onCopy(post);
        });

		profileButton = setButton("Profile");
		profileButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_submitter));
		profileButton.setOnClickListener(v -> {
            holderDismissListener.onHolderDismiss();

            listener.onProfile(post);
        });

		if (isLoggedIn && (isAuthor || isModerator)) {
			// No icon is set for Flair Post, unlike most buttons.
			flairButton = setButton("Flair Post");
			flairButton.setOnClickListener(v -> listener.onFlairLink(post));
		}

		if (post instanceof Link && isLoggedIn && isModerator) {
			// The key passed to setButton is replaced at once by a localized label.
			lockPost = setButton("ACTION_LOCK_POST");
			String string = ((Link) post).locked ? activity.getString(R.string.label_unlock_comments) : activity.getString(R.string.label_lock_comments);
			lockPost.setText(string);
			lockPost.setOnClickListener(v -> {
                // The new state requested is the inverse of locked; the label is then chosen from
                // the negated field, e.g. locked=false requests true and shows the unlock label,
                // which holds as long as the listener has not already changed locked.
                listener.onLockComments((Link) post, !((Link) post).locked);
                String s = (!((Link) post).locked) ? activity.getString(R.string.label_unlock_comments) : activity
                        .getString(R.string.label_lock_comments);
                lockPost.setText(s);
            });
		}

		if (post instanceof Link && isLoggedIn && (isModerator || isAuthor)) {
			markNSFWButton = setButton("ACTION_MARK_NSFW");
			String string = ((Link) post).isNSFW() ? activity.getString(R.string.mark_post_nsfw_off) : activity.getString(R.string.mark_post_nsfw_on);
			markNSFWButton.setText(string);
			markNSFWButton.setOnClickListener(v -> {
                // The label is read from isNSFW() after the call, so it only changes if the
                // listener updates the Link's NSFW state before returning.
                listener.onMarkNSFW((Link) post, !((Link) post).isNSFW());
                String s = ((Link) post).isNSFW() ? activity.getString(R.string.mark_post_nsfw_off) : activity.getString(R.string.mark_post_nsfw_on);
                markNSFWButton.setText(s);
            });
		}

        if (isLoggedIn && isAuthor && post instanceof Comment) {
            // Starts from the comment's sendReplies; a one-element array lets the click lambda
            // change a captured value.
            final boolean[] reply = {((Comment) post).sendReplies};
            disableInboxRepliesButton = setButton(reply[0] ? "Disable inbox replies" : "Enable inbox replies");
            disableInboxRepliesButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_submitter));
            disableInboxRepliesButton.setOnClickListener(v -> {
                FlurryHelper.logEvent("Disable_Enable_inbox_replies");
                // This tracks the current value on this bar, so each click toggles it again.
                boolean enable = !reply[0];
                reply[0] = enable;
                disableInboxRepliesButton.setText(enable ? "Disable inbox replies" : "Enable inbox replies");
                listener.onDisableInboxReplies(post, enable);
            });

		}

		// Report is added for non-authors even when logged out, in which case the click shows the
		// login-required dialog instead.
		if (!isAuthor) {
            isLoggedIn = SessionManager.hasCurrent();
			reportButton = setButton("Report");
			reportButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_report));
			reportButton.setOnClickListener(v -> {
                if (isLoggedIn) {
                    ReportDialog d = null;
                    if (post instanceof Link) {
                        d = ReportDialog.instance((Link) post);
                    } else if (post instanceof Comment) {
                        d = ReportDialog.instance((Comment) post);
                    }
                    if (d != null) {
                        // The dismiss listener runs only when the dialog reports an action, not
                        // when the dialog is opened.
                        d.setOnActionListener(action -> holderDismissListener.onHolderDismiss());
                        // Requires the host activity to be a FragmentActivity, since the dialog is
                        // shown through its support fragment manager.
                        d.show(((FragmentActivity) activity).getSupportFragmentManager(), "ReportDialog");
                    }
                } else {
                    DialogHelper.loginRequiredDialog(activity, 0);
                }
            });
		}

		if (isLoggedIn && !isAuthor) {
			giveGoldButton = setButton("Give Award");
			giveGoldButton.setOnClickListener(v -> listener.onGiveGold(post));
		}

		viewAwardsButton = setButton("View Award Details");
		viewAwardsButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_award));
		viewAwardsButton.setOnClickListener(v -> listener.onViewAwards(post));

		if (isLoggedIn && isModerator) {
			spamButton = setButton("Spam");
			spamButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_submitter));
			spamButton.setOnClickListener(v -> listener.onSpam(post));
		}

		if (isLoggedIn && isModerator) {
			removeButton = setButton("Remove");
			removeButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_delete));
			removeButton.setOnClickListener(v -> listener.onRemove(post));
		}

		// Approve disappears once approved_by is set on the Link or Comment.
		if (isLoggedIn && isModerator && !isApproved) {
			approveButton = setButton("Approve");
			approveButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_submitter));
			approveButton.setOnClickListener(v -> listener.onApprove(post));
		}

		if (isLoggedIn && isAuthor && isModerator && post instanceof Comment) {
			Comment comment = (Comment) post;
			int string = comment.isDistinguished() ? R.string.label_mod_undistinguish : R.string.label_mod_distinguish;
			distinguishButton = setButton(string);
            // isDistinguished is read at click time, so the request is always the inverse of the
            // comment's current state.
            distinguishButton.setOnClickListener(v -> listener.onPostDistinguish(post, !comment.isDistinguished()));
        }

		// Only added when the host set titleButtonClickListener before calling updateButtons.
		if (titleButtonClickListener != null) {
			titleButton = setButton("Show/Hide Title");
			titleButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_submitter));
			titleButton.setOnClickListener(titleButtonClickListener);
		}

		if (post instanceof Link && allowViewSubreddit) {
			goToSubredditButton = setButton("View Subreddit");
			goToSubredditButton.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_subreddit));
			// The click casts the activity to MainActivity, so allowViewSubreddit should only be
			// enabled when the host is a MainActivity.
			goToSubredditButton.setOnClickListener(v -> {
                RedditId redditId = new RedditId(((Link) post).subreddit, false);
                ((MainActivity) this.activity).openFeed(redditId);
            });
		}

		// Unlike View Subreddit, this checks the activity type before adding the button.
		if (post instanceof Link && this.activity instanceof MainActivity && excludeFlag) {
			excludeFromAllAndPopular = setButton("Exclude from r/all and r/popular");
			excludeFromAllAndPopular.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_exclude_from_all_popular));
			excludeFromAllAndPopular.setOnClickListener(v -> listener.onExcludeFromAllandPopular(post));
		}

		//Show context
		if (post instanceof Comment && !(this.activity instanceof DetailActivity) && !(activity instanceof MainActivity) && ((Comment) post).link_id != null) {
			// This button is kept only in a local, so setOther never reaches it and it gets no
			// touch or long-click listener or holder tag.
			ControlBarButton showContextBtn = setButton("Show context");
			showContextBtn.setImage(ThemeHelper.getResourceId(R.attr.ic_controlbar_comments));
			showContextBtn.setOnClickListener(v -> listener.onShowContext(post));
		}

		// Reattaches handling after all buttons exist, so the fields refer to this build's
		// buttons.
		setOther(true);
	}

	public void setAllowViewSubreddit(boolean b) {
		this.allowViewSubreddit = b;
	}

	public void setExcludeFromAllAndPopular(boolean b) {
		this.excludeFlag = b;
	}

	/**
	 * Buttons not in this list (lock, NSFW, inbox replies, View Subreddit, Show context) get no
	 * touch or long-click listener or holder tag; null entries are skipped.
	 */
	private void setOther(boolean b) {
		setOther(upButton, b);
		setOther(downButton, b);
		setOther(editButton, b);
		setOther(deleteButton, b);
		setOther(replyButton, b);
		setOther(profileButton, b);
		setOther(flairButton, b);
		setOther(commentsButton, b);
		setOther(originalPostButton, b);
		setOther(linkButton, b);
		setOther(copyButton, b);
		setOther(saveButton, b);
		setOther(hideButton, b);
		setOther(reportButton, b);
		setOther(shareButton, b);
		setOther(spamButton, b);
		setOther(removeButton, b);
		setOther(approveButton, b);
		setOther(ignoreButton, b);
		setOther(distinguishButton, b);
		setOther(unnsfwButton, b);
		setOther(titleButton, b);
		setOther(overflowButton, b);
		setOther(giveGoldButton, b);
		setOther(viewAwardsButton, b);
		setOther(excludeFromAllAndPopular, b);

		// The parent view receives the current listeners whether b is true or false, including
		// null if the fields are unset.
		parent.setOnTouchListener(touchListener);
		parent.setOnLongClickListener(longClickListener);
	}

	/**
	 * b=true attaches the shared listeners and the holder tag to one button; b=false clears all
	 * three.
	 */
	private void setOther(ControlBarButton b, boolean value) {
		if (b == null) { return; }

		if (value) {
			b.setOnTouchListener(touchListener);
			b.setOnLongClickListener(longClickListener);
			b.setTag(holder);
		} else {
			b.setOnTouchListener(null);
			b.setOnLongClickListener(null);
			b.setTag(null);
		}
	}


	/**
	 * Public hooks set by the host; they are read when updateButtons or setOther runs, so later
	 * changes need another updateButtons.
	 */
	public View.OnClickListener titleButtonClickListener;
	public View.OnTouchListener touchListener;
	public View.OnLongClickListener longClickListener;

	/**
	 * Subclass and override onHolderDismiss to react when an action needs the owning holder
	 * dismissed; the base does nothing.
	 */
	public static class OnHolderDismissListener {
		public void onHolderDismiss() {
		}
	}
}
