package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cysario.baconreader.R;
import com.cysario.baconreader.reddit.FlairSelector;

/**
 * Binds one flair choice row and toggles whether it is the selected flair. A ViewFlipper shows an
 * icon for unselected rows and a checked box for the selected one, and a lock marks choices that
 * cannot be edited. Tapping the row selects or deselects it, tapping the box can only deselect,
 * and either way the new selection, possibly null, goes to the listener.
 */
public class FlairHolder extends BaseHolder implements View.OnClickListener {

	private final TextView titleView;
	private final CheckBox checkbox;
	private final ImageView locked;
	private final ViewFlipper viewFlipper;
	
	private FlairSelector.Choice item;
	private FlairSelector.Choice current;
	private OnFlairChangeListener onFlairChangeListener;
	
	/**
	 * Child indices inside the ViewFlipper, so the layout's children must keep this order.
	 */
	private final int VIEW_ICON = 0;
	private final int VIEW_CHECKBOX = 1;
	

	
	public FlairHolder(Activity activity, View v, Flippable.FlipStateCallback flipStateCallback, OnFlairChangeListener onFlairChangeListener) {
		super(activity, v, flipStateCallback);
		this.onFlairChangeListener = onFlairChangeListener;
		this.viewFlipper = (ViewFlipper)v.findViewById(R.id.viewFlipper);
		this.titleView = (TextView)v.findViewById(R.id.titleView);
		this.checkbox = (CheckBox)v.findViewById(R.id.checkbox);
		this.locked = (ImageView)v.findViewById(R.id.locked);
		
		checkbox.setOnClickListener(this);
		v.setOnClickListener(this);
	}

	public void setCurrent(FlairSelector.Choice current) {
		this.current = current;
	}
	public void setChoice(FlairSelector.Choice item) {
		this.item = item;
	}
	
	private void showView(int id) {
		viewFlipper.setDisplayedChild(id);
	}
	
	private boolean isCurrent() {
		// Needs item set first; a null current never counts as a match.
		return (current != null) && item.equals(current) ? true : false;
	}
	private void showView() {
		showView(isCurrent() ? VIEW_CHECKBOX : VIEW_ICON);
		boolean locked = false;
		if (isCurrent()) checkbox.setChecked(true);
		// A choice is locked when there is none, or when it has content but may not be edited.
		if (item == null || (item.notEmpty() && !item.editable)) {
			locked = true;
		}
		this.locked.setVisibility(locked ? View.VISIBLE : View.GONE);
	}
	
	public void updateView() {
		showView();
				
		// A choice whose text is null or blank is shown as "[Custom]".
		String title = "[Custom]";
		if (item.text != null)
			if (!item.text.trim().isEmpty())
				title = item.text;
		
		titleView.setText(title);				
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.checkbox:
				// The box only deselects; tapping it on a row that is not current does nothing.
				if (isCurrent()) {
					current = null;
					showView();
					onFlairChangeListener.onChangeCurrent(current);
				}
				break;
			default: 
				// Toggles: a current row is deselected, any other row becomes current.
				current = isCurrent() == true ? null : item;
				showView();		
				onFlairChangeListener.onChangeCurrent(current);
				break;
		}
		
	}
	@Override
	protected void createControlBar() {}

	public static int getResourceId() {
		return R.layout.flair_item;
	}

	@Override
	public String getThingId() {
		return null;
	}

}
