/*
 * Provides a checkable image button for the post formatting bar, where the view id picks the icon,
 * the content-description tag and whether the button stays checked. A click toggles the checked
 * state first and only then forwards to the item click listener, so that listener always reads the
 * new state. Checking redraws the button through the checked drawable state and notifies the
 * checked-change listener. One-state ids uncheck themselves shortly after being checked, so they
 * act as momentary actions rather than toggles.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class PostFormatButton extends ImageView implements Checkable, View.OnClickListener {
	public static final int ACTION_BOLD = R.id.action_bold;
	public static final int ACTION_ITALIC = R.id.action_italic;
	public static final int ACTION_STRIKE = R.id.action_strike;
	public static final int ACTION_BULLETS = R.id.action_bullets;
	public static final int ACTION_QUOTE = R.id.action_quote;
	public static final int ACTION_CODE = R.id.action_code;
	public static final int ACTION_SUPER = R.id.action_super;
	public static final int ACTION_LINK = R.id.action_link;
	/**
	 * Single-entry state set that is merged into the drawable state while the button is checked,
	 * so state-list drawables can style the checked look.
	 */
	private static final int[] STATE_CHECKABLE = {android.R.attr.state_checked};

	private Context context;
	private boolean isChecked = false;
	private OnCheckedChangeListener onCheckedChangeListener;
	private View.OnClickListener onItemClickListener;
	/**
	 * True for the one-state ids, set in initUI; such a button clears itself 100 ms after being
	 * checked.
	 */
	private boolean oneState = false;

	public PostFormatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setAttributes(attrs);
		// Only this constructor reads the initial checked value from XML. It runs before initUI
		// sets oneState, so no delayed uncheck is scheduled here.
		setChecked(attrs);
		initUI();
	}

	public PostFormatButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		setAttributes(attrs);
		initUI();
	}

	public PostFormatButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		setAttributes(attrs);
		initUI();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	@Override
	public final void setOnClickListener(View.OnClickListener l) {
		// The button registers itself as click listener in initUI;
		// external click handling goes through setOnItemClickListener
		super.setOnClickListener(l);
	}

	public void setOnItemClickListener(View.OnClickListener l) {
		this.onItemClickListener = l;
	}

	private void setChecked(AttributeSet attributeSet) {
		TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.PostFormatButton);
		// Index 0 is the first attribute of the PostFormatButton styleable; the button stays
		// unchecked when the attribute is absent.
		boolean checked = a.getBoolean(0, false);
		setChecked(checked);
		a.recycle();
	}

	private void initUI() {
		// Ids outside the eight actions keep iconRes 0, so no drawable is set and the content
		// description is empty.
		int iconRes = 0;
		String tag = "";

		switch (getId()) {
			case ACTION_BOLD:
				iconRes = R.drawable.ic_bold;
				tag = "ACTION_BOLD";
				break;
			case ACTION_ITALIC:
				iconRes = R.drawable.ic_italic;
				tag = "ACTION_ITALIC";
				break;
			case ACTION_STRIKE:
				iconRes = R.drawable.ic_strike;
				tag = "ACTION_STRIKE";
				break;
			case ACTION_BULLETS:
				oneState = true;
				iconRes = R.drawable.ic_bullets;
				tag = "ACTION_BULLETS";
				break;
			case ACTION_QUOTE:
				oneState = true;
				iconRes = R.drawable.ic_quote;
				tag = "ACTION_QUOTE";
				break;
			case ACTION_CODE:
				iconRes = R.drawable.ic_code;
				tag = "ACTION_CODE";
				break;
			case ACTION_SUPER:
				oneState = true;
				iconRes = R.drawable.ic_super;
				tag = "ACTION_SUPER";
				break;
			case ACTION_LINK:
				oneState = true;
				iconRes = R.drawable.ic_link;
				tag = "ACTION_LINK";
				break;
		}

		if(iconRes > 0) {
			setImageDrawable(ContextCompat.getDrawable(context, iconRes));
		}
		// PostFormatHelper passes this content description to its listener as the format tag.
		setContentDescription(tag);
		setOnClickListener(this);
	}

	private void setAttributes(AttributeSet attributeSet) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.PostFormatButton, 0, 0);
		a.recycle();
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change triggers a drawable-state refresh.
		if (checked != isChecked) {
			isChecked = checked;
			refreshDrawableState();
		}

		// Example: clicking quote checks it, and 100 ms later the posted runnable calls
		// setChecked(false), which also reports false to the listener. new Handler() binds to the
		// calling thread's Looper, so this must run on a Looper thread such as the UI thread.
		if(oneState) {
			if (checked) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setChecked(false);
					}
				}, 100);
			}
		}

		// The listener fires on every call, even when the value did not change.
		if(onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, checked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!isChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one spare slot so mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, STATE_CHECKABLE);
		}
		return drawableState;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Forces a redraw so the new checked look shows at once.
		invalidate();
	}

	@Override
	public void onClick(View v) {
		// Toggle runs before the item listener, so PostFormatHelper sees the post-click checked
		// value.
		toggle();
		if(onItemClickListener != null) {
			onItemClickListener.onClick(v);
		}
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View view, boolean isChecked);
	}
}
