/*
 * Wraps an inflated controlbar_button layout, whose CheckBox shows the icon, and adds it to its
 * holder as soon as it is built. Clicks go to the outer layout, which flips the CheckBox's checked
 * state before calling the supplied listener. By default a long press shows the text as a tooltip,
 * until setOnLongClickListener replaces that handler. isHidden marks buttons removed from the row
 * for the overflow menu, and isVisible decides whether a hidden one is listed there.
 */
package com.cysario.baconreader.controlbar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.Utils;

public class ControlBarButton extends ControlBarItem {

	protected CheckBox button;
	protected String text;
	protected View layout;
	private int id;
	/**
	 * Boxed so it stays null when never set.
	 */
	private Boolean right;
	private boolean isHidden = false;
	private boolean isVisible = true;

	public ControlBarButton(ViewGroup holder) {
		this(holder, false);
	}

	public ControlBarButton(ViewGroup holder, boolean isText) {
		super(holder);
		init(isText);
	}

	public void setTag(Object tag) {
		layout.setTag(tag);
	}

	public Object getTag() {
		return layout.getTag();
	}

	protected void init(boolean isText) {
		// Inflated without a parent; the layout params built below are applied when it is added to
		// the holder.
		layout = LayoutInflater.from(holder.getContext()).inflate(R.layout.controlbar_button, null);
		layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Context context = holder.getContext();
				// Tooltips need an Activity; other contexts return false so the long press is not
				// consumed.
				if (context != null && context instanceof Activity) {
					Utils.showTooltip((Activity) context, view, text);
					return true;
				}
				return false;
			}
		});
		button = (CheckBox)layout.findViewById(R.id.button);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Text buttons get a fixed width from resources and 5dp side margins; icon buttons share
		// the row equally with weight 1.
		if (isText) {
			params.width = (int) holder.getContext().getResources().getDimension(R.dimen.controlbar_button_width);
			params.weight = 0;
			params.rightMargin = Utils.getDIP(5);
			params.leftMargin = Utils.getDIP(5);
		} else {
			params.weight = 1;
			params.rightMargin = 0;
			params.leftMargin = 0;
		}
		holder.addView(layout, params);

	}

	public View getView() {
		return layout;
	}

	public ControlBarButton setId(int id) {
		this.id = id;
		return this;
	}

	public int getId() {
		return id;
	}

	public Boolean isRight() {
		return right;
	}

	public ControlBarButton setRight(Boolean right) {
		this.right = right;
		return this;
	}

	public ControlBarButton setImage(int imageId) {
		button.setButtonDrawable(imageId);
		return this;
	}

	public ControlBarButton setVisibility(int visibility) {
		getView().setVisibility(visibility);
		return this;
	}

	public ControlBarButton setText(String text) {
		this.text = text;
		return this;
	}	

	public ControlBarButton setText(int text){
		this.text = holder.getContext().getString(text);
		return this;
	}

	public void setChecked(boolean checked) {
		button.setChecked(checked);
	}

	public ControlBarButton setOnClickListener(final View.OnClickListener listener) {
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The CheckBox is toggled before the listener runs, including for clicks made
				// through performClick.
				button.setChecked(!button.isChecked());
				if (listener != null)
					listener.onClick(view);
			}
		});
		return this;
	}

	public ControlBarButton setOnTouchListener(final View.OnTouchListener listener) {
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null)
					listener.onTouch(v, event);
				// Returns false so the layout's own click and long-click handling still run after
				// the wrapped listener.
				return false;
			}
		});

		return this;
	}

	public ControlBarButton setOnLongClickListener(final View.OnLongClickListener listener) {
		layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (listener != null)
					return listener.onLongClick(v);

				return false;
			}
		});

		return this;
	}

	public void performClick() {
		layout.performClick();
	}

	/**
	 * Un-hiding only clears the flag; the view is not put back into the holder.
	 */
	public ControlBarButton setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		if (isHidden)
			holder.removeView(layout);
		return this;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public ControlBarButton setVisible(boolean isVisible) {
		this.isVisible = isVisible;
		return this;
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Moves the view into another holder and changes only width and weight; the margins set
	 * earlier are kept.
	 */
	public ControlBarButton setHolder(LinearLayout newHolder, boolean isText) {
		holder.removeView(layout);
		this.holder = newHolder;

		holder.addView(layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
		if (isText) {
			params.width = params.width = (int)holder.getContext().getResources().getDimension(R.dimen.controlbar_button_width);
			params.weight = 0;
		} else {
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.weight = 1;
		}
		layout.setLayoutParams(params);
		return this;
	}
}
