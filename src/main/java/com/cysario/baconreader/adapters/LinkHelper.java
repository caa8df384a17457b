/*
 * Carries out the actions a user starts from a post's control bar, on behalf of one host Activity:
 * voting, replying, opening, copying, hiding, reporting, moderating, sharing and excluding a
 * subreddit. Each action works through LinksetManager or RedditApi, or starts another Activity,
 * and then tells the registered LinkHelperListener objects whether the post changed or should be
 * dropped, so lists can refresh their rows. Some actions also broadcast "LINK_CHANGED" or
 * "LINK_DELETED" through EventCenter for screens that hold no listener. A host Activity can take
 * over opening comments or replying by implementing OnLinkSelectedListener or OnReplyListener and
 * returning true.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.CrosspostActivity;
import com.cysario.baconreader.FlairActivity;
import com.cysario.baconreader.GiveGoldHelper;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.PhotoSlide;
import com.cysario.baconreader.PostCommentActivity;
import com.cysario.baconreader.PostEditActivity;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.ProfileActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.controlbar.PostControlListener;
import com.cysario.baconreader.controlbar.ReportDialog;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.imageutils.SaveImage;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.SubredditThing;
import com.cysario.baconreader.ui.main.MainActivity;
import com.cysario.baconreader.utils.EventCenter;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkHelper implements PostControlListener<Link> {

	/**
	 * Prefix joined to a post's permalink to build the comment-thread URL in shared text.
	 */
	static final String REDDIT_URL_HTTPS = "https://reddit.com";

	/**
	 * The host screen serves as the Context for intents, dialogs and toasts, and is checked for
	 * the optional callback interfaces. onReport casts it to FragmentActivity, so that action
	 * needs a FragmentActivity host.
	 */
	private final Activity activity;
	/**
	 * Listeners are called in the order they were added, and one added twice is called twice for
	 * each event.
	 */
	private List<LinkHelperListener> listeners = new ArrayList<>();

	public LinkHelper(Activity activity) {
		this.activity = activity;
	}

	public void addListener(LinkHelperListener listener) {
		listeners.add(listener);
	}

	/**
	 * Sent after votes, read markers and moderation changes, so rows redraw the post's new state.
	 */
	private void notifyItemChanged(Link link) {
		for (LinkHelperListener listener : listeners) {
			listener.onItemChanged(link);
		}
	}

	/**
	 * Sent after delete, hide, report, spam and remove, so lists drop the post.
	 */
	private void notifyItemRemoved(Link link) {
		for (LinkHelperListener listener : listeners) {
			listener.onItemRemoved(link);
		}
	}

	@Override
	public void onUp(@NonNull Link link) {
		LinksetManager.upvote(activity, link);
		notifyItemChanged(link);
	}

	@Override
	public void onDown(@NonNull Link link) {
		LinksetManager.downvote(activity, link);
		notifyItemChanged(link);
	}

	@Override
	public void onEdit(@NonNull Link link) {
		Intent intent = new Intent(activity, PostEditActivity.class);
		intent.putExtra("EXTRA_LINK", link);
		activity.startActivity(intent);
	}

	@Override
	public void onDelete(@NonNull final Link link) {
		// Nothing happens unless "Yes" is pressed. The post is then removed from the local set,
		// the delete request is sent by its fullname, and listeners and EventCenter are told. "No"
		// only closes the dialog.
		Utils.getAlertBuilder(activity)
				.setTitle("Are you sure you want to delete this post?")
				.setPositiveButton("Yes", (dialog, which) -> {
					LinksetManager.remove(link);
					RedditApi.delete(activity, link.name);
					notifyItemRemoved(link);
					EventCenter.send("LINK_DELETED", link);
				})
				.setNegativeButton("No", null)
				.show();
	}

	@Override
	public void onShowContext(@NonNull Link link) {

	}

	/**
	 * The host gets the first chance; if it returns true, the post is not marked read and no
	 * listener is told. Otherwise the method only marks the post read and refreshes its row; it
	 * opens no screen itself.
	 */
	public void onComments(@NonNull Link link) {
		FlurryHelper.logEvent("Click_on_Comments");
		if (activity instanceof OnLinkSelectedListener) {
			boolean consumed = ((OnLinkSelectedListener)activity).onLinkSelected(link);
			if (consumed) return;
		}

		LinksetManager.setPostRead(link.id, activity);
		notifyItemChanged(link);
	}

	@Override
	public void onReply(@NonNull Link link) {
		// An archived post always blocks the reply, while a locked one blocks it only when the
		// user does not moderate its subreddit. A post that is both gets the archived message, and
		// either case uses the archived title. Example: locked, not archived, moderator leaves msg
		// null, so forceReply runs.
		Integer msg = null;
		boolean isModerator = SubredditManager.isSubredditModerated(link.subreddit);
		if (link.archived) {
			msg = R.string.label_reply_archived_post;
		} else if (link.locked && !isModerator) {
			msg = R.string.label_reply_locked_post;
		}

		if (msg != null) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.label_reply_archived_post_title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		} else {
			forceReply(link);
		}
	}

	/**
	 * Skips the archived and locked checks. An OnReplyListener host may take over; otherwise the
	 * comment screen opens with the post under "EXTRA_LINK".
	 */
	private void forceReply(@NonNull final Link link) {
		if (activity instanceof OnReplyListener) {
			boolean consumed = ((OnReplyListener)activity).onReply(link);
			if (consumed) return;
		}
		FlurryHelper.logEvent("Enter_Submit_Comment_screen");
		Intent intent = new Intent(activity, PostCommentActivity.class);
		intent.putExtra("EXTRA_LINK", link);
		activity.startActivity(intent);
	}

	@Override
	public void onProfile(@NonNull Link link) {
		// The author's name is passed under the "user" extra.
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("user", link.author);
		activity.startActivity(intent);
	}

	@Override
	public void onOpen(@NonNull Link link) {

	}

	@Override
	public void onLink(@NonNull Link link) {
		LinksetManager.visit(link.name);
		// is_self is a boxed Boolean, and null counts as not a self post.
		if (link.is_self != null && link.is_self) {
			onComments(link);
		} else {
			link = LinkProcessor.isCrosspostAvailable(link) ? link.getCrosspost() : link;

			if(!TextUtils.isEmpty(link.urlOverriddenByDest)) {
				link.url = link.urlOverriddenByDest;
			}

			LinksetManager.setPostRead(link.id, activity);
			try {
				// A null intent opens nothing. A missing handler shows a toast only while the host
				// is still alive. Request code 10200 marks the result.
				Intent intent = LinkProcessor.getBrowserIntent(activity, link);
				if (intent != null) {
					activity.startActivityForResult(intent, 10200);
				}
			} catch (ActivityNotFoundException e) {
				if (activity != null && !activity.isFinishing()) {
					Toast.makeText(activity, R.string.link_cant_be_opened, Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			}
		}

	}

	/**
	 * Resembles onLink but does no crosspost or destination-URL swap. With quick view on and a URL
	 * PhotoSlide accepts, it shows an in-app PhotoSlide tagged with the post id. It always ends by
	 * notifying listeners, so a self post the host does not consume causes two change
	 * notifications.
	 */
	void openLinkWithQuickview(@NonNull Link link) {
		LinksetManager.visit(link.name);
		if (link.is_self != null && link.is_self) {
			onComments(link);
		} else {
			LinksetManager.setPostRead(link.id, activity);
			if (Preferences.getQuickView() && PhotoSlide.canShow(link.url)) {
				PhotoSlide photoSlide = PhotoSlide.newInstance(link);
				photoSlide.show(activity.getFragmentManager(), link.id);
			} else {
				try {
					Intent intent = LinkProcessor.getBrowserIntent(activity, link);
					if (intent != null) {
						activity.startActivityForResult(intent, 10200);
					}
				} catch (ActivityNotFoundException e) {
					if (activity != null && !activity.isFinishing()) {
						Toast.makeText(activity, R.string.link_cant_be_opened, Toast.LENGTH_SHORT).show();
					}
					e.printStackTrace();
				}
			}
		}
		notifyItemChanged(link);
	}

	@Override
	public void onCopy(@NonNull Link link) {
		// Title, then selftext and url, each after a blank line when non-null. Example: title "A",
		// selftext null, url "u" gives "A\n\nu". A null title becomes the text "null" under string
		// concatenation.
		String text = link.title;
		if (link.selftext != null) {
			text += "\n\n" + link.selftext;
		}
		if (link.url != null) {
			text += "\n\n" + link.url;
		}
		Utils.clipBoard(activity, text);

	}

	@Override
	public void onSave(@NonNull Link link) {
		ExtensionHelperKt.log("targetSDK30", "" + "LinkHelper" + " trying to save-image from Page", true);
		// SaveImage does the saving; its callback refreshes the row for the link it hands back.
		new SaveImage(activity, link,
				link1 -> notifyItemChanged(link1)).save();
	}

	@Override
	public void onHide(@NonNull final Link link) {
		// With confirmation off, the hidden state toggles at once. A null or false hidden flag
		// gives true (hide) and true gives false (unhide), and in both cases listeners are told to
		// drop the post.
		if (!Preferences.getConfirmhide()) {
			boolean hidden = link.hidden == null || !link.hidden;
			LinksetManager.setHidden(activity, link, hidden);
			notifyItemRemoved(link);
			return;
		}
		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.confirm_hide_post, null);
		CheckBox checkBox = linearLayout.findViewById(R.id.dont_show_confirm_for_hide);
		// The stored preference is the inverse of the box, so ticking "don't show" turns
		// confirmation off. It applies on click, even if the dialog is then cancelled.
		checkBox.setOnClickListener(v -> Preferences.setConfirmHide(!((CheckBox)v).isChecked()));

		// A post already hidden gets the unhide wording.
		String title = link.hidden != null && link.hidden ? activity.getResources().getString(R.string.confirm_unhide_post) : activity.getResources().getString(R.string.confirm_hide_post);

		AlertDialog dialog = Utils.getAlertBuilder(activity)
				.setTitle(title)
				.setView(linearLayout)
				.setPositiveButton("OK", (dialog1, which) -> {
					// Worked out again at click time from the post's current flag.
					boolean hidden = link.hidden == null || !link.hidden;
					LinksetManager.setHidden(activity, link, hidden);
					dialog1.dismiss();
					notifyItemRemoved(link);
				})
				.setNegativeButton("Cancel", (dialog12, which) -> dialog12.dismiss())
				.create();

		dialog.show();
	}

	@Override
	public void onReport(@NonNull final Link link) {
		ReportDialog dialog = ReportDialog.instance(link);
		// The `remove` value is ignored, so the post is dropped locally whenever the report dialog
		// fires its action.
		dialog.setOnActionListener(remove -> {
			LinksetManager.remove(link);
			notifyItemRemoved(link);
		});
		// On a host that is not a FragmentActivity this cast throws ClassCastException.
		dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "ReportDialog");
	}

	@Override
	public void onSpam(@NonNull final Link link) {
		// Local removal and the toast do not wait for the request. Spam passes true and onRemove
		// passes false.
		RedditApi.remove(activity, link.name, true);
		LinksetManager.remove(link);
		Toast.makeText(activity, "Removed as Spam", Toast.LENGTH_SHORT).show();
		notifyItemRemoved(link);
	}

	@Override
	public void onRemove(@NonNull final Link link) {
		RedditApi.remove(activity, link.name, false);
		LinksetManager.remove(link);
		Toast.makeText(activity, "Removed", Toast.LENGTH_SHORT).show();
		notifyItemRemoved(link);
	}

	@Override
	public void onMarkNSFW(@NonNull Link link, Boolean enable) {
		// The local flag is set before the request is sent, so the change event and the row update
		// show the new state at once. On failure it is set back to its previous value.
		link.over_18 = enable;
		// Success needs no extra work, because the local flag was already set.
		RedditApi.markNSFW(activity, link.name, enable, new Tasks.OnCompleteListener<Void>() {
			@Override
			public void onComplete(Void value) {
			}

			@Override
			public void onCancel(String message) {
				link.over_18 = !enable;
				EventCenter.send("LINK_CHANGED", link);
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				notifyItemChanged(link);
			}
		});
		// This event, the toast and the row update happen before the request finishes. A failure
		// sends a second LINK_CHANGED carrying the restored flag.
		EventCenter.send("LINK_CHANGED", link);
		// enable is a boxed Boolean. If it is null, unboxing here throws NullPointerException
		// after over_18 has been set and the request sent.
		int message = enable ? R.string.nsfw_marked_on : R.string.nsfw_marked_off;
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		notifyItemChanged(link);
	}

	@Override
	public void onLockComments(@NonNull Link link, final boolean enable) {
		// Set before the request is sent, as in onMarkNSFW, so the toast and event below show the
		// new state at once.
		link.locked = enable;
		// The listener logs analytics on success. On failure link.locked is set back to its
		// previous value.
		RedditApi.lockComments(activity, link.name, enable, new Tasks.OnCompleteListener<Void>() {
			@Override
			public void onComplete(Void value) {
				FlurryHelper.logEvent(enable ? "LOCK_COMMENTS" : "UNLOCK_COMMENTS");
			}

			@Override
			public void onCancel(String message) {
				link.locked = !enable;
				EventCenter.send("LINK_CHANGED", link);
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				notifyItemChanged(link);
			}
		});
		EventCenter.send("LINK_CHANGED", link);
		int message = enable ? R.string.label_locked_comments : R.string.label_unlocked_comments;
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		notifyItemChanged(link);
	}

	@Override
	public void onPostStickied(@NonNull Link link, Boolean isSticky) {
		// No field of the post is changed and no completion listener is passed. The event carries
		// the post as it stands, and a failed request shows no message.
		EventCenter.send("LINK_CHANGED", link);
		RedditApi.stickyPost(activity, link.name, isSticky);
		int message = isSticky ? R.string.sticky_post_on : R.string.sticky_post_off;
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		notifyItemChanged(link);
	}

	@Override
	public void onPostDistinguish(@NonNull Link link, Boolean enable) {
		EventCenter.send("LINK_CHANGED", link);
		// The final argument is false here; the post itself is not modified before the event is
		// sent.
		RedditApi.distinguishPost(activity, link.name, enable, false);
		int message = enable ? R.string.distinguish_on : R.string.distinguish_off;
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		notifyItemChanged(link);
	}

	@Override
	public void onApprove(@NonNull final Link link) {
		// The toast and row refresh follow at once, without waiting on LinksetManager's result.
		LinksetManager.approve(activity, link);
		Toast.makeText(activity, "Approved", Toast.LENGTH_SHORT).show();
		notifyItemChanged(link);
	}

	/**
	 * Kept only in source; the values are the positions of the items in onShare's dialog and must
	 * match the order of its options array.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ShareOptions {
		int CROSSPOST = 0;
		int SHARE_LINK = 1;
		int SHARE_COMMENTS = 2;
		int SHARE_BOTH = 3;
		int SAVE_LINK_TO_CLIPBOARD = 4;
	}

	@Override
	public void onShare(@NonNull final Link link) {
		// The order must match ShareOptions, since `which` is the tapped item's position.
		String[] options = new String[]{"Crosspost", "Share link", "Share comments", "Share both", "Save link to clipboard"};
		Utils.getAlertBuilder(activity)
				.setTitle("Share Options")
				.setItems(options, (dialog, which) -> {

					if(which == ShareOptions.CROSSPOST) {
						// Crossposting needs a signed-in session; otherwise an error toast is
						// shown.
						if (SessionManager.hasCurrent()) {
							Intent intent = new Intent(activity, CrosspostActivity.class);
							intent.putExtra(CrosspostActivity.EXTRA_LINK, link);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, activity.getResources().getString(R.string.error_noauth), Toast.LENGTH_SHORT).show();
						}
					} else if (which == ShareOptions.SAVE_LINK_TO_CLIPBOARD) {
						Utils.clipBoard(activity, link.url);
					} else {
						boolean includeLink = which == ShareOptions.SHARE_LINK || which == ShareOptions.SHARE_BOTH;
						boolean includeComments = which == ShareOptions.SHARE_COMMENTS || which == ShareOptions.SHARE_BOTH;
						// The title is built with its flair text, and toString keeps the text
						// while dropping the span styling.
						String subject = TitleSpanner.getSpannable(activity, link.title, link.link_flair_text, true).toString();
						StringBuilder sb = new StringBuilder();
						sb.append(subject + "\n");
						if (includeLink && link.url != null) {
							sb.append(StringUtils.unescapeHtml3(link.url));
							if (which == ShareOptions.SHARE_BOTH) {
								sb.append("\n"); // add extra new line if both link and comments are included
							}
						}
						if (includeComments && link.permalink != null) {
							sb.append(REDDIT_URL_HTTPS + StringUtils.unescapeHtml3(link.permalink) + "\n");
						}

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

						activity.startActivity(Intent.createChooser(intent, "Share this story"));
					}

				})
				.create()
				.show();
	}

	@Override
	public void onGiveGold(@NonNull Link link) {
		// The row is refreshed with the post the helper hands back, whether or not the award was
		// accepted.
		GiveGoldHelper<Link> ggh = new GiveGoldHelper<>(activity, link);
		ggh.setOnGiveGoldListener((GiveGoldHelper.OnGiveGoldListener<Link>) (post, accepted) -> notifyItemChanged(post));
		ggh.show();
	}

	@Override
	public void onViewAwards(@NonNull Link item) {
		// Only the post's award list is passed to the awards screen.
		AwardsActivity.Companion.launchAwardsActivity(activity, item.awardList);
	}

	@Override
	public void onExcludeFromAllandPopular(@NonNull Link item) {
		excludeSubreddit(activity, item.subreddit);
	}

	/**
	 * This is the one action that takes a null post. In that case it logs an analytics event and a
	 * log line and opens nothing. Otherwise the flair screen opens with request code 10230.
	 */
	@Override
	public void onFlairLink(@Nullable Link link) {
		if (link != null) {
			Intent intent = new Intent(activity, FlairActivity.class);
			intent.putExtra("EXTRA_LINK", link);
			activity.startActivityForResult(intent, 10230);
		} else {
			HashMap<String, String> params = new HashMap<>();
			params.put("From", activity.getClass().getSimpleName() + " @ LinkHelper");
			params.put("Data", "Link");
			FlurryHelper.logEvent("Error_No_Sufficient_Data", params);
			ExtensionHelperKt.log("release602", activity.getClass().getSimpleName()+"  @ LinkHelper link is required, but being NULL so ignoring the event", true);
		}
	}

	@Override
	public void onDisableInboxReplies(@NonNull Link item, boolean isChecked) {
	}

	/**
	 * A progress dialog that cannot be cancelled blocks input while the subreddit info loads. The
	 * background step stores the subreddit as excluded. On success the dialog closes and a
	 * MainActivity host reloads its content, and on failure the dialog closes and the message is
	 * toasted. The parameter hides the field of the same name.
	 */
	private void excludeSubreddit(final Activity activity, String subreddit) {
		if (activity == null) return;
		final ProgressDialog progress = Utils.getProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.subreddit_is_checking));
		progress.setCancelable(false);
		progress.show();
		RedditApi.getSubredditAbout(activity, subreddit, new Tasks.OnCompleteListener<SubredditThing>(false) {
			@Override
			public void processInBackground(SubredditThing result) {
				DbReddit info = DbReddit.fromSubreddit(result.data);
				SubredditManager.setSubredditExcluded(info, true);
			}

			@Override
			public void onComplete(SubredditThing result) {
				progress.dismiss();
				if (activity instanceof MainActivity) {
					((MainActivity)activity).refreshContent();
				}
			}

			@Override
			public void onCancel(String message) {
				progress.dismiss();
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A class with empty defaults, so a listener overrides only the callbacks it needs.
	 */
	public static class LinkHelperListener {
		public void onItemChanged(Link link) {}
		public void onItemRemoved(Link link) {}
	}
	/**
	 * Return true to take over opening comments, which skips the read marker and row refresh.
	 */
	public interface OnLinkSelectedListener {
		boolean onLinkSelected(Link link);
	}
	/**
	 * Return true to take over replying, which skips opening PostCommentActivity.
	 */
	public interface OnReplyListener {
		boolean onReply(Link link);
	}

}
