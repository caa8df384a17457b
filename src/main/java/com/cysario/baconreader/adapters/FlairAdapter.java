/*
 * Shows flair choices as a list, optionally followed by one extra row that clears the flair.
 * Normal rows are bound by FlairHolder and the clear row by FlairClearHolder; both report taps to
 * the same OnFlairChangeListener. flairType decides only whether the clear row speaks of link or
 * user flair.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.reddit.FlairSelector;

import java.util.List;

public class FlairAdapter extends StateAdapter {
	
	private final int VIEW_TYPE_NORMAL = 0;
	private final int VIEW_TYPE_CLEAR = 1;
	
	private List<FlairSelector.Choice> flairChoices;
	private OnFlairChangeListener onFlairChangeListener;
	private final int flairType;
	/**
	 * Adds the clear row after the choices when set; it changes the count and the number of view
	 * types.
	 */
	private boolean removeFlairEnabled = false;
	
	public static final int FLAIR_USER = 0;
	public static final int FLAIR_LINK = 1;
	
	
	public FlairAdapter(Activity activity, List<FlairSelector.Choice> flairChoices, OnFlairChangeListener onFlairChangeListener, int flairType) {
		super(activity);
		this.flairChoices = flairChoices;
		this.onFlairChangeListener = onFlairChangeListener;
		this.flairType = flairType;
		
	}
	
	public void setRemoveFlairEnabled(boolean clearEnabled) {
		this.removeFlairEnabled = clearEnabled;
	}
	

	@Override
	public int getViewTypeCount() {
		return removeFlairEnabled ? 2 : 1;
	}
	
	@Override 
	public int getItemViewType(int position) {
		// The clear row sits just past the last choice. With 3 choices and removal on, positions 0
		// to 2 are normal rows and position 3 is the clear row.
		if (removeFlairEnabled && position == flairChoices.size()) {
			return VIEW_TYPE_CLEAR;
		}
		else {
			return VIEW_TYPE_NORMAL;
		}
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		int type = getItemViewType(position); 
		if (type == VIEW_TYPE_NORMAL) {
			v = getNormalView(position, v, parent);
		}
		else if (type == VIEW_TYPE_CLEAR) {
			v = getClearView(v, parent);
		}
		
		return v;
	}
	
	private View getNormalView(int position, View v, ViewGroup parent) {
		if (v == null) {
			// The holder is built with no flip callback.
			v = LayoutInflater.from(activity).inflate(FlairHolder.getResourceId(), parent, false);
			FlairHolder h = new FlairHolder(activity, v, null, onFlairChangeListener);
			v.setTag(h);
		}
		
		FlairHolder h = (FlairHolder) v.getTag();
		h.setChoice(getItem(position));
		h.updateView();
		
		return v;
	}
	
	private View getClearView(View v, ViewGroup parent) {
		if (v == null) {
			v = LayoutInflater.from(activity).inflate(FlairClearHolder.getResourceId(), parent, false);
			FlairClearHolder h = new FlairClearHolder(activity, v, null, onFlairChangeListener);
			v.setTag(h);
		}
		
		FlairClearHolder h = (FlairClearHolder)v.getTag();
		h.updateView(flairType);
		
		return v;
	}
	
	
	@Override
	public int getCount() {
		// One more than the choice count when the clear row is enabled.
		int count = flairChoices.size();
		if (removeFlairEnabled) count++;
		return count;
	}

	@Override
	public FlairSelector.Choice getItem(int position) {
		// Valid only for choice positions; the clear row has no backing choice, and getView never
		// asks for one.
		return flairChoices.get(position);
	}

	@Override
	protected void onLoadMore() {}

	@Override
	public void requery() {
		notifyDataSetChanged();
	}
	
}
