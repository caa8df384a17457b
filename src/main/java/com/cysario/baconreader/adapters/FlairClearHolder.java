/*
 * Binds the single "clear flair" row: its title depends on whether link or user flair is being
 * edited, and a tap anywhere on the row asks the listener to clear the flair.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cysario.baconreader.R;

public class FlairClearHolder extends BaseHolder implements View.OnClickListener {

	private final TextView titleView;
	private final OnFlairChangeListener onFlairChangeListener;
	
	public FlairClearHolder(Activity activity, View v, Flippable.FlipStateCallback flipStateCallback, OnFlairChangeListener onFlairChangeListener) {
		super(activity, v, flipStateCallback);
		this.onFlairChangeListener = onFlairChangeListener;
		titleView = (TextView)v.findViewById(R.id.titleView);
		v.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		// Only the row itself is registered as a click target, so every click falls to the default
		// branch.
		switch (v.getId()) {
			
			default: 
				onFlairChangeListener.onClear();
				break;
		}
		
	}

	public void updateView(int flairType) {
		
		// FLAIR_LINK selects the link-flair text; any other value, including FLAIR_USER, selects
		// the user-flair text.
		int clearTextId = flairType == FlairAdapter.FLAIR_LINK ? R.string.clear_link_flair_tag : R.string.clear_user_flair_tag;
		
		titleView.setText(clearTextId);		
	}

	@Override
	protected void createControlBar() {}

	public static int getResourceId() {
		return R.layout.flair_clear_item;
	}

	@Override
	public String getThingId() {
		return null;
	}

}
