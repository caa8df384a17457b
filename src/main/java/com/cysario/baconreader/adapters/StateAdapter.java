/*
 * Base for list adapters that load data in pages. Subclasses fill items and implement onLoadMore,
 * and one footer row after the items shows loading, empty or error state. Binding the loading row
 * posts loadMore, which calls onLoadMore only when not loading, more remains and no error is set.
 * A load must end with loadSuccess or loadError, which clear loading and notify the list. Tapping
 * the error row clears the error so the footer becomes a loading row and retries.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysario.baconreader.R;

import java.util.ArrayList;
import java.util.List;

public abstract class StateAdapter extends BaseAdapter {
	public static final int TYPE_ERROR = 0;
	public static final int TYPE_LOADING = 1;
	public static final int TYPE_EMPTY = 2;
	public static final int TYPE_COUNT = 3;
	
	protected final Activity activity;
	protected List<Object> items = new ArrayList<Object>();
	protected String emptyDetails, error;
	protected boolean initialized, loading, hasMore;
	
	private OnLoadListener onLoadListener;
	
	public interface OnLoadListener {
		void onLoadComplete();
	}
	
	protected abstract void onLoadMore();
	
	public StateAdapter(Activity activity) {
		this.activity = activity;
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		this.onLoadListener = listener;
	}

	@Override
	public int getCount() {
		int count = items.size();
		
		// A footer row is added when loaded and empty, while more remains, or on error. Example:
		// 10 items with hasMore gives 11.
		if (initialized && count == 0 || hasMore || error != null)
			count++;
		
		return count;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every other position, including real items, reports TYPE_ERROR, so subclasses must
		// override this for item rows. Example: with 4 items and an error set, position 4 is
		// TYPE_ERROR.
		if (position == items.size() && error == null)
			return hasMore ? TYPE_LOADING : TYPE_EMPTY;

		return TYPE_ERROR;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// Item rows also report TYPE_ERROR here, so they are disabled unless a subclass overrides
		// getItemViewType.
		return type != TYPE_LOADING && type != TYPE_ERROR && type != TYPE_EMPTY ? super.isEnabled(position) : false;
	}
	
	private android.view.View.OnClickListener errorOnClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// With the error cleared and hasMore still true, the footer rebinds as a loading row,
			// which starts the load again.
			error = null;
			StateAdapter.this.notifyDataSetChanged();
		}
	};
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		
		if (view == null) {
			switch (type) {
				case TYPE_ERROR: 
					view = LayoutInflater.from(activity).inflate(R.layout.item_error, parent, false);
					view.setOnClickListener(errorOnClick);
					break;
			
				case TYPE_LOADING: 
					view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false); 
					break;
					
				case TYPE_EMPTY:
					view = LayoutInflater.from(activity).inflate(R.layout.item_empty, parent, false);
					break;
			}
		}

		switch (type) {
			case TYPE_LOADING: 
				// Posted rather than called directly so onLoadMore and its notifyDataSetChanged
				// run after getView returns, not during layout.
				new Handler().post(new Runnable() {
					@Override public void run() { loadMore();	}
				});
				
				break;
					
			case TYPE_ERROR: 
				TextView errorText  = (TextView) view.findViewById(R.id.errorText);
				errorText.setText(error);
				break;
			
			case TYPE_EMPTY:
				TextView emptyTextView  = (TextView) view.findViewById(R.id.reason);
				emptyTextView.setText(emptyDetails);
				break;
		}
		
		return view;
	}
	
	@Override
	public Object getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void reset() {
		items.clear();
		// initialized and loading are left as they are.
		hasMore = true;
		error = null;
		notifyDataSetChanged();
	}
	
	public void requery() {}
	public void loadReplace() {}

	public void removeItem(int position) {
		if (position < 0 || position >= items.size())
			return;
		
		items.remove(position);
		notifyDataSetChanged();
	}
	
	protected void loadMore() {
		if (!loading && hasMore && error == null) {
			loading = true;
			onLoadMore();
		}
	}
	
	protected void loadSuccess() {
		initialized = true;
		loading = false;
		notifyDataSetChanged();
		
		if (onLoadListener != null)
			onLoadListener.onLoadComplete();
	}
	
	protected void loadError(String message) {
		// A null message still becomes a non-null error, so the error row is shown.
		error = message != null ? message : "error";
		initialized = true;
		loading = false;
		notifyDataSetChanged();
		
		if (onLoadListener != null)
			onLoadListener.onLoadComplete();
	}
	
	@Override
	public boolean isEmpty() {
		// Empty only when no items are held, nothing is in flight and nothing more is expected.
		return items.size() == 0 && !loading && !hasMore;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
}
