/*
 * Binds a link to a card-style row. It fills in a control bar and a card helper, loads a preview
 * image, and lets the user flip between the card and the post's self text. updateView runs each
 * time a row is rebound: it restores the flipped state from the shared FlipStateCallback, then
 * asks ImageHelper to resolve a preview, whose bitmap arrives through previewResolved. The next
 * arrow toggles the self text through showSelftext and hideSelftext, which animate the arrow
 * between 0 and 90 degrees. Block and unblock broadcasts are registered on lifecycle start,
 * removed on stop, and forwarded to the control bar.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.controlbar.ControlbarTabletDetail;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.CBREmptyBroadcastReceiverAdapter;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.IBREmptyBroadcastReceiver;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class LinkCardHolder extends LinkBaseHolder implements Flippable, IBREmptyBroadcastReceiver, LifecycleObserver {

	private final Activity activity;
	private final LinkCardHelper cardHelper;
	private ImageView previewView;
	private ControlbarTabletDetail controlBar;
	private ImageView videoIcon, vRedditIcon, next;
	private TextView selfText;
	private ViewFlipper selftextFlipper;
	/**
	 * True when the arrow's resting rotation property is 90 degrees; the animated branch of
	 * rotateSelftextArrow reads it to offset its angles.
	 */
	private boolean rotated;
	private Link link;
	private Flippable.FlipStateCallback selftextCallback;
	private ImageHelper.ContentType contentType = ImageHelper.ContentType.IMAGE;
	private CBREmptyBroadcastReceiverAdapter blockUserBroadcastReceiver, unblockUserBroadcastReceiver;
	/**
	 * Passed to the control bar on every updateView, so it must be set before binding to take
	 * effect.
	 */
	private boolean excludeFlag;

	/**
	 * Shared by every preview load; updateView sets contentType before calling ImageLoader, and
	 * that value picks the overlay icon here. A null bitmap is handled as an error.
	 */
	ImageLoader.OnResolvedListener previewResolved = new ImageLoader.OnResolvedListener() {
		@Override
		public void onResolved(String url, String mimeType, Bitmap bitmap) {
			if (bitmap == null)
				onError(null);
			else {
				previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				previewView.setImageBitmap(bitmap);
				// GIF shows videoIcon and VIDEO shows vRedditIcon; for IMAGE both icons stay as
				// updateView left them.
				if (contentType == ImageHelper.ContentType.GIF) {
					videoIcon.setVisibility(View.VISIBLE);
					vRedditIcon.setVisibility(View.INVISIBLE);
				}

				if (contentType == ImageHelper.ContentType.VIDEO) {
					videoIcon.setVisibility(View.INVISIBLE);
					vRedditIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onError(String erroMsg) {
			// The placeholder is centered rather than cropped, and both overlay icons are removed.
			previewView.setScaleType(ImageView.ScaleType.CENTER);
			previewView.setImageResource(R.drawable.placeholder_large);
			vRedditIcon.setVisibility(View.GONE);
			videoIcon.setVisibility(View.GONE);
		}

	};

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Child 0 of the flipper is the card face and child 1 is the self text, so the
			// displayed index decides whether to show or hide.
			LinksetManager.visit(link.name);
			selftextFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.grow_from_top));
			selftextFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.shrink_from_bottom));

			if (selftextFlipper.getDisplayedChild() == 0)
				LinkCardHolder.this.showSelftext();
			else
				LinkCardHolder.this.hideSelftext();
		}
	};

	private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			cardHelper.quickview();
		}
	};

	static View inflateView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.item_link_card, parent, false);
	}

	LinkCardHolder(Activity activity, View root, LinkHelper linkHelper, boolean isFullscreen, Flippable.FlipStateCallback selftextCallback) {
		super(activity, root, selftextCallback);
		this.activity = activity;
		this.selftextCallback = selftextCallback;

		cardHelper = new LinkCardHelper(activity, root, linkHelper, 0);
		previewView = (ImageView)root.findViewById(R.id.preview);

		// With adaptive card view off, the preview gets a fixed 175dp height and does not resize
		// to the bitmap's aspect ratio.
		if (!Preferences.getAdaptiveCardView()) {
			previewView.setAdjustViewBounds(false);
			previewView.getLayoutParams().height = Utils.dpToPx(175);
		}

		previewView.setOnClickListener(thumbnailClickListener);

		LinearLayout controls = (LinearLayout)root.findViewById(R.id.card_controls);
		controls.setOnClickListener(null);

		controlBar = new ControlbarTabletDetail(activity, controls, linkHelper, isFullscreen);
		controlBar.drawBar();

		videoIcon = (ImageView)root.findViewById(R.id.videoIcon);
		vRedditIcon = (ImageView)root.findViewById(R.id.vRedditIcon);

		next = (ImageView)root.findViewById(R.id.next);
		next.setOnClickListener(nextClickListener);
		selftextFlipper = (ViewFlipper)root.findViewById(R.id.quickSelfTextFlipper);
		selfText = (TextView)root.findViewById(R.id.quickSelfText);
		selfText.setMovementMethod(LinkMovementMethod.getInstance());
		selfText.setLinkTextColor(ThemeHelper.getData(R.attr.linkColor));
		ThemeHelper.applyRobotoRegular(selfText);
		ThemeHelper.applyFontSize(selfText);
	}

	@Override
	public String getThingId() {
		return link.name;
	}

	@Override
	public void updateView(Object item) {
		link = (Link)item;
		controlBar.setExcludeFromPopularAndAll(excludeFlag);
		controlBar.updateBar(link);
		cardHelper.updateView(link);
		cardHelper.highlightPost(Utils.showTabletDesign(activity) && selected);
		// Clearing the animations lets a recycled row snap to its stored state without playing the
		// grow or shrink animation.
		selftextFlipper.setInAnimation(null);
		selftextFlipper.setOutAnimation(null);
		// The flipped state is looked up in the callback by thing id rather than kept in the
		// holder, so it survives recycling. Self text is only parsed when shown, and is cleared
		// otherwise so that showSelftext rebuilds it for the new link.
		if (selftextCallback.isFlipped(getThingId())) {
			selfText.setText(new RedditSpanner(link.selftext_html, link.subreddit).getSpannable());
			if (selftextFlipper.getDisplayedChild() == 0)
				selftextFlipper.setDisplayedChild(1);
			// A zero duration sets the arrow's rotation directly, with no animation.
			rotateSelftextArrow(true, 0);
		}
		else {
			selfText.setText(null);
			if (selftextFlipper.getDisplayedChild() == 1)
				selftextFlipper.setDisplayedChild(0);
			rotateSelftextArrow(false, 0);
		}

		// Resets icons left over from the previous link before the new preview resolves.
		videoIcon.setVisibility(View.GONE);
		vRedditIcon.setVisibility(View.GONE);
		// The preview is hidden when the NSFW warning applies, when the link is a self post, or
		// when resolvePreview returns false. Short-circuiting means resolvePreview is not called
		// in the first two cases.
		if (isNsfwWarning() || Boolean.TRUE.equals(link.is_self) || !ImageHelper.resolvePreview(activity, link, new ImageHelper.ImagePreviewListener() {
			@Override
			public void onResolved(ImageHelper.ResolvedUrl resolved) {
				previewView.setImageDrawable(null);
				previewView.setVisibility(View.VISIBLE);
				vRedditIcon.setVisibility(View.GONE);
				if (resolved.type != ImageHelper.ContentType.IMAGE)
					videoIcon.setVisibility(View.INVISIBLE);
				contentType = resolved.type;
				ImageLoader.resolveImage(resolved.url, 0, previewResolved);
			}
			@Override
			public void onCancel(String url) {
				previewView.setVisibility(View.GONE);
			}
		})) {
			previewView.setVisibility(View.GONE);
		}

		// The arrow appears only for self posts with non-empty HTML; a null is_self counts as not
		// self.
		if (link.is_self!=null && link.is_self && !TextUtils.isEmpty(link.selftext_html))
			next.setVisibility(View.VISIBLE);
		else
			next.setVisibility(View.GONE);
	}

	public void setExcludeFlag(boolean excludeFlag) {
		this.excludeFlag = excludeFlag;
	}

	private boolean isNsfwWarning() {
		// A null over_18 counts as NSFW, so links with unknown status are also hidden while NSFW
		// images are turned off.
		return !Preferences.getShowNSFWImages() && (link.over_18 == null || link.over_18);
	}

	private void showSelftext() {
		selftextCallback.addFlippedHolder(this);

		// Reuses text that was already built; updateView clears it for links that are not flipped.
		if (TextUtils.isEmpty(selfText.getText()))
			selfText.setText(new RedditSpanner(link.selftext_html, link.subreddit).getSpannable());
		// The guard keeps repeated calls from moving past child 1 or replaying the arrow
		// animation.
		if (selftextFlipper.getDisplayedChild() == 0) {
			selftextFlipper.showNext();
			rotateSelftextArrow(true, 300);
		}
	}

	private void hideSelftext() {
		selftextCallback.removeFlippedHolder(this);

		if (selftextFlipper.getDisplayedChild() == 1) {
			selftextFlipper.showPrevious();
			rotateSelftextArrow(false, 300);
		}
	}

	/**
	 * The animation is drawn on top of the view's rotation property. Hiding with rotated true
	 * starts from the property at 90: the angles 90 to 0 shift to 0 to -90, so the arrow is seen
	 * turning from 90 to 0 degrees. onAnimationEnd then commits the property.
	 */
	private void rotateSelftextArrow(final boolean down, int duration) {
		if (duration == 0) {
			next.setRotation(down ? 90f : 0f);
			rotated = down;
		}
		else {
			float fromDegrees = down ? 0f : 90f;
			float toDegrees = !down ? 0f : 90f;
			if (rotated) {
				fromDegrees -= 90f;
				toDegrees -= 90f;
			}

			RotateAnimation ra = new RotateAnimation(fromDegrees, toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setInterpolator(new LinearInterpolator());
			ra.setRepeatCount(0);
			ra.setDuration(duration);
			// Fill-after holds the last frame until onAnimationEnd writes the real rotation, so
			// the arrow does not jump back in between.
			ra.setFillAfter(true);
			ra.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The final angle is stored as the view property and the animation is dropped,
					// so the two transforms are not combined afterwards.
					next.setRotation(down ? 90f : 0f);
					rotated = down;
					next.setAnimation(null);
				}
			});

			next.startAnimation(ra);
		}
	}

	@Override public void onBroadcastReceived(String intentAction, Context context, Intent intent) {
		if (controlBar != null) {
			controlBar.onBroadcastReceived(intentAction, context, intent);
		}
	}

	public void registerReceiver() {
		// Unregistering first means a second registration replaces the receivers instead of adding
		// duplicates.
		unregisterReceiver();

		try {
			// Both adapters call back into onBroadcastReceived, which hands the event to the
			// control bar.
			blockUserBroadcastReceiver = new CBREmptyBroadcastReceiverAdapter("Block User", this);
			LocalBroadcastManager.getInstance(activity).registerReceiver(blockUserBroadcastReceiver, new IntentFilter("com.cysario.baconreader.action.user.blocked"));

			unblockUserBroadcastReceiver = new CBREmptyBroadcastReceiverAdapter("Unblock User", this);
			LocalBroadcastManager.getInstance(activity).registerReceiver(unblockUserBroadcastReceiver, new IntentFilter("com.cysario.baconreader.action.user.unblocked"));

			String message = LinkCardHolder.class.getSimpleName() + " Successfully registered receiver";
			ExtensionHelperKt.log("BR-1006", message, false);
		} catch (Exception e) {
			String message = LinkCardHolder.class.getSimpleName() + " Failed to register receiver";
			ExtensionHelperKt.log("BR-1006", message, true);
		}
	}

	public void unregisterReceiver() {
		try {
			boolean isBlockUserUnregistered = false;
			boolean isUnblockUserUnregistered = false;

			// Each receiver is cleared before it is unregistered. Success is logged only when both
			// were removed; any exception is logged as a failure.
			if (blockUserBroadcastReceiver != null && activity!= null) {
				blockUserBroadcastReceiver.clear();
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(blockUserBroadcastReceiver);
				isBlockUserUnregistered = true;
			}

			if (unblockUserBroadcastReceiver != null && activity!= null) {
				unblockUserBroadcastReceiver.clear();
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(unblockUserBroadcastReceiver);
				isUnblockUserUnregistered = true;
			}

			if(isBlockUserUnregistered && isUnblockUserUnregistered) {
				String message = LinkCardHolder.class.getSimpleName() + " Successfully unregister receiver";
				ExtensionHelperKt.log("BR-1006", message, false);
			}
		} catch (Exception e) {
			String message = LinkCardHolder.class.getSimpleName() + " Failed to unregister receiver";
			ExtensionHelperKt.log("BR-1006", message, true);
		}
	}

	/**
	 * Registration follows the observed lifecycle's start and stop events, and these handlers run
	 * only while this holder is observing a lifecycle.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onLifecycleOwnerStart() {
		registerReceiver();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onLifecycleOwnerStop() {
		unregisterReceiver();
	}

	// The card builds its own control bar in the constructor.
	@Override
	protected void createControlBar() {
	}
}
