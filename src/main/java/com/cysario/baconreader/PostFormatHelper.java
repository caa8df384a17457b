/*
 * Builds a Markdown formatting bar inside a caller-supplied LinearLayout and turns button clicks
 * into marker insertions through an OnPostFormatListener. The Builder collects the options, and
 * create() constructs the helper, which inflates the bar, walks it to collect every
 * PostFormatButton and routes their clicks to one shared handler. Checking a button first closes
 * any other checked button and then opens its own marker, and unchecking closes it. The link
 * button opens a dialog instead. Show and hide fade the whole container, and an optional focus
 * view drives visibility and tells the listener whether formatting is possible.
 */
package com.cysario.baconreader;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class PostFormatHelper {
	/**
	 * Every PostFormatButton found by viewCrawler, in layout order; switchOffButtons scans this
	 * list.
	 */
	private ArrayList<PostFormatButton> buttons = new ArrayList<>();
	private Builder builder;
	private Context context;
	private boolean isHidden;

	private PostFormatHelper(Builder builder) {
		this.builder = builder;
		// The context for inflation, dialogs and toasts comes from the container view.
		this.context = builder.view.getContext();
		onCreate();
	}

	private void onCreate() {
		// Create extended view
		int widthPreferences = builder.singleLine ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
		int orientationPreferences = builder.singleLine ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the layout params set just below decide its size inside
		// the container.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.post_formatter, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthPreferences, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);
		view.setOrientation(orientationPreferences);
		builder.view.addView(view);

		// View crawler
		viewCrawler(view);

		// Set init hidden state
		isHidden = builder.hideOnInit;

		// Set FocusChangeListener
		if (builder.handleFocusView != null) {
			// Replaces any focus listener already on the focus view.
			showOnFocus();
		}

		// A hidden start uses a zero-length fade, so the container becomes INVISIBLE or GONE with
		// no visible animation.
		if (isHidden) {
			hide(true);
		}
	}

	/**
	 * Walks the tree depth-first, so buttons are registered at any nesting depth, and each nested
	 * LinearLayout is resized before its children are visited. Nested layouts must carry
	 * LinearLayout.LayoutParams or the cast fails.
	 */
	private void viewCrawler(LinearLayout root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);

			if (v instanceof PostFormatButton) {
				PostFormatButton e = (PostFormatButton) v;
				e.setOnItemClickListener(elementClickListener);
				buttons.add(e);
			} else if (v instanceof LinearLayout) {
				LinearLayout l = (LinearLayout) v;
				// In single-line mode each nested group gets weight 1 so the groups share the row
				// equally; otherwise each group wraps its content.
				if (builder.singleLine) {
					((LinearLayout.LayoutParams) l.getLayoutParams()).weight = 1;
				} else {
					((LinearLayout.LayoutParams) l.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				viewCrawler(l);
			}
		}
	}

	public boolean isHidden() {
		return isHidden;
	}

	// Switch off buttons, except button with "id"
	protected void switchOffButtons(int id) {
		// For each other checked button, the listener receives that button's close marker before
		// the button is unchecked, so an open format is closed in the text before a new one opens.
		// Example: with bold checked, clicking italic emits close "**" for bold, then open "*" for
		// italic.
		for (PostFormatButton button : buttons) {
			if (button.getId() != id && button.isChecked()) {
				int buttonId = button.getId();
				String tag = button.getContentDescription().toString();

				builder.onPostFormatListener.onClose(tag, PostFormatRulesHelper.close(buttonId), buttonId);
				button.setChecked(false);
			}
		}
	}

	/*
	 * Listeners
	 */
	private View.OnClickListener elementClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast holds because viewCrawler attaches this listener only to PostFormatButtons.
			// The button has already toggled, so isChecked is the new state.
			PostFormatButton b = (PostFormatButton) v;
			int id = b.getId();
			String tag = b.getContentDescription().toString();

			// The link id has no marker rule, so it skips open/close and goes to the dialog.
			if (id == PostFormatButton.ACTION_LINK) {
				// Show link dialog
				performUrl();
			} else if (b.isChecked()) {
				// 1. Switch off all formatters and call to close old active format
				switchOffButtons(b.getId());

				// 2. call listener
				builder.onPostFormatListener.onOpen(tag, PostFormatRulesHelper.open(id), id);
			} else if (!b.isChecked()) {
				// call to close current button
				builder.onPostFormatListener.onClose(tag, PostFormatRulesHelper.close(id), id);
			} else {
				switchOffButtons(-1);
			}
		}
	};

	protected void performUrl() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout must provide EditTexts with the ids title and link.
		View customView = inflater.inflate(R.layout.post_format_link_selector, null);
		final EditText titleView = (EditText) customView.findViewById(R.id.title);
		final EditText urlView = (EditText) customView.findViewById(R.id.link);
		// Each time the URL field gains focus, the cursor moves to the end of its text.
		urlView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					urlView.setSelection(urlView.getText().toString().length());
				}
			}
		});
		final AlertDialog alert = new AlertDialog.Builder(context)
			.setTitle(R.string.insert_link)
			.setView(customView)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, null)
			.create();
		// The positive button's click is replaced after show because a handler passed to the
		// builder would dismiss the dialog even on invalid input. Now the dialog closes only when
		// onLinkSelected returns true and shows a toast otherwise.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (builder.onPostFormatListener.onLinkSelected(titleView.getText().toString(), urlView.getText().toString())) {
							alert.dismiss();
						} else {
							Toast.makeText(context, R.string.invalid_url, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		alert.show();
	}

	private void showOnFocus() {
		// Shows the bar on every focus gain while showOnFirstFocus is true, not only the first
		// one, and hides it on every focus loss whatever that option says.
		builder.handleFocusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Set can actions
				builder.onPostFormatListener.onCanFormat(hasFocus);

				if (builder.showOnFirstFocus && hasFocus) {
					show(false);
				}

				if (!hasFocus) {
					hide(false);
				}
			}
		});
	}

	/*
	 * SHOW / HIDE
	 */
	public void hide(boolean immediately) {
		// The flag and the listener update at once, while the visibility change waits for the fade
		// to end; immediately means a duration of 0.
		isHidden = true;
		builder.onPostFormatListener.onChangeFormatterVisibility(false);
		int duration = immediately ? 0 : 200;
		// Alpha is reset to 1 so the fade always starts fully opaque.
		builder.view.setAlpha(1);
		builder.view.animate()
			.alpha(0)
			.setDuration(duration)
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// GONE frees the layout space; INVISIBLE keeps it.
					builder.view.setVisibility(builder.totalHideWhenNotActive ? View.GONE : View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			})
			.start();
	}

	public void show(boolean immediately) {
		isHidden = false;
		builder.onPostFormatListener.onChangeFormatterVisibility(true);

		int duration = immediately ? 0 : 200;
		// Alpha starts at 0 and the view becomes VISIBLE when the fade begins, so a GONE or
		// INVISIBLE bar reappears by fading in.
		builder.view.setAlpha(0);
		builder.view.animate()
			.alpha(1)
			.setDuration(duration)
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					builder.view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animator) {

				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			})
			.start();
	}

	public void toggle(boolean immediately) {
		// Chooses by the isHidden flag, not by the view's current visibility.
		if (isHidden) {
			show(immediately);
		} else {
			hide(immediately);
		}
	}

	/*
	 * Listener
	 */
	public static abstract class OnPostFormatListener {
		private Context context;

		public OnPostFormatListener(Context context) {
			this.context = context;
		}

		/*
		 * OPEN POST FORMAT
		 */
		public void onOpen(String tag, String f, int id) {
			// By default the marker is inserted; f is null for an id without a rule.
			addText(f);
		}

		public void onClose(String tag, String f, int id) {
			addText(f);
		}

		public void onChangeFormatterVisibility(boolean visible) {
		}

		public void onCanFormat(boolean can) {
		}

		/**
		 * Accepts the URL only when the trimmed text matches Patterns.WEB_URL and parses with an
		 * explicit scheme, so a bare host without a scheme is rejected. On success it inserts
		 * [title](url) and returns true, which lets the dialog close.
		 */
		public boolean onLinkSelected(String title, String originalUrl) {
			String url = originalUrl.trim();

			// get url and check
			Uri uri = Uri.parse(url.trim());
			if (Patterns.WEB_URL.matcher(url).matches() && uri.getScheme() != null) {
				addText(String.format("[%s](%s)", title, url));
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Receives every marker or link text to insert; subclasses decide where it goes in the
		 * editor.
		 */
		public abstract void addText(String format);
	}

	/*
	 * OTHER
	 */
	public static class Builder {
		/**
		 * The container the bar is added into; setView casts, so passing a non-LinearLayout fails
		 * there with a ClassCastException.
		 */
		private LinearLayout view;
		private boolean singleLine = true;
		/**
		 * Required: hide, show, the focus listener and the click handlers all read it without a
		 * null check.
		 */
		private OnPostFormatListener onPostFormatListener;
		private View handleFocusView;
		private boolean hideOnInit = false;
		/**
		 * The defaults give a single-line bar that is visible at start, shown on focus, and made
		 * INVISIBLE rather than GONE when hidden.
		 */
		private boolean showOnFirstFocus = true;
		private boolean totalHideWhenNotActive = false;

		public Builder setView(View view) {
			this.view = (LinearLayout) view;
			return this;
		}

		public Builder setSingleLine(boolean singleLine) {
			this.singleLine = singleLine;
			return this;
		}

		public Builder setOnPostFormatListener(OnPostFormatListener onPostFormatListener) {
			this.onPostFormatListener = onPostFormatListener;
			return this;
		}

		public Builder setHandleFocusView(View view) {
			this.handleFocusView = view;
			return this;
		}

		public Builder setHideOnInit(boolean hide) {
			this.hideOnInit = hide;
			return this;
		}

		public Builder setShowOnFirstFocus(boolean show) {
			this.showOnFirstFocus = show;
			return this;
		}

		public Builder setTotalHideWhenNotActive(boolean totalHideWhenNotActive) {
			this.totalHideWhenNotActive = totalHideWhenNotActive;
			return this;
		}

		public PostFormatHelper create() {
			// Only the container is checked here; the listener is not.
			if (view == null || !(view instanceof LinearLayout)) {
				throw new RuntimeException("View is not set or view is not LinearLayout instance!");
			}
			return new PostFormatHelper(this);
		}
	}
}
