/*
 * Base fragment for one tab page: a ListView backed by a StateAdapter, with optional
 * pull-to-refresh. A selection can arrive before the fragment has resumed; in that case onSelected
 * sets selectLater, and onResume replays it. The first selection after initListView calls
 * onActivated once. Selection and each finished load run detectScrollAvailability, which shows the
 * toolbar when the list cannot scroll.
 */
package com.cysario.baconreader;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysario.baconreader.adapters.StateAdapter;
import com.cysario.baconreader.utils.Utils;

public class PageFragment extends Fragment implements ReloadingFragment {
	private StateAdapter mAdapter;
	private SwipeRefreshLayout swipeLayout;
	protected ListView listView;
	
	/**
	 * Reset by initListView, so the next selection calls onActivated again.
	 */
	private boolean activated;
	/**
	 * Set in onResume and never cleared; until then onSelected only records selectLater.
	 */
	private boolean createdView;
	private boolean selectLater;
	
	/**
	 * doRefresh does nothing while this is null.
	 */
	String type;
	
	private SwipeRefreshLayout.OnRefreshListener swipeRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			mAdapter.loadReplace();
		}
	};
	
	protected void initListView(View fragmentView, StateAdapter adapter) {
		initListView(fragmentView, adapter, null);
	}

	protected void initListView(View fragmentView, StateAdapter adapter, LinearLayout header) {
		mAdapter = adapter;
		// The load listener is installed before the adapter is attached to the list.
		mAdapter.setOnLoadListener(getOnLoadListener());
		listView = (ListView) fragmentView.findViewById(R.id.listView);

		if (header != null) {
			listView.addHeaderView(header);
		}

		listView.setAdapter(adapter);

		swipeLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeLayout);
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(swipeRefresh);
			swipeLayout.setProgressViewOffset(false, 0, Utils.dpToPx(120));
		}

		activated = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		createdView = true;
		if (selectLater) {
			selectLater = false;
			onSelected();
		}
	}
	
	public void onSelected() {
		if (!createdView) {
			selectLater = true;
			return;
		}
		
		if (getActivity() instanceof ToolbarActivity) {
			ToolbarActivity cbActivity = (ToolbarActivity) getActivity();
			cbActivity.attachListView(listView);
		}
		
		if (!activated) {
			activated = true;
			onActivated();
		}

		// Skipped until the adapter has loaded once; the load-complete listener runs the check
		// later.
		if (mAdapter.isInitialized())
			detectScrollAvailability();
	}
	
	public void onDeselected() {
		if (getActivity() instanceof ToolbarActivity) {
			ToolbarActivity cbActivity = (ToolbarActivity) getActivity();
			cbActivity.attachListView(listView);
		}
	}
	
	protected void onActivated() {}

	public void onReload() {
		swipeLayout.setRefreshing(true);
		mAdapter.loadReplace();
	}

	public void doRefresh() {
		if (type == null)
			return;

		swipeLayout.setRefreshing(true);
		mAdapter.loadReplace();
	}

	/**
	 * This instance of OnLoadListener causes the swipe layout to stop refreshing and detect if it
	 * should show/hide the actionbar. Subclasses may override this to add further functionality.
	 */
	protected StateAdapter.OnLoadListener getOnLoadListener() {
		return new StateAdapter.OnLoadListener() {
			@Override
			public void onLoadComplete() {
				setRefreshing(false);
				detectScrollAvailability();
			}
		};
	}

	protected void setRefreshing(boolean value) {
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(value);
		}
	}


	/**
	 * Called after loading has completed. Also called when the listView is attached to the Toolbar
	 * if the adapter is initialized.
	 */
	protected void detectScrollAvailability() {
		final boolean isToolbar = getActivity() instanceof ToolbarActivity;
		final ToolbarActivity toolbarActivity = isToolbar ? (ToolbarActivity)getActivity() : null;
		// Posted so the visible positions are read after the list has laid out its current
		// content.
		listView.post(new Runnable() {
			@Override
			public void run() {
				int first = listView.getFirstVisiblePosition();
				int last = listView.getLastVisiblePosition();
				// Index of the last adapter item; for example, 10 items gives 9.
				int count = mAdapter.getCount() - 1;

				// For example, with 10 items and first 0, last 9, count 9 <= last and first !=
				// last, so all content fits and the toolbar is shown.
				if (mAdapter != null && !mAdapter.isLoading()
						&& (count <= last || last == 0)
						&& (first != last || last >= count) && isToolbar) {
					// content doesn't need scrolling
					toolbarActivity.showActionBar(true);
				} else if (isToolbar && !toolbarActivity.isActionBarShown() && first == 0) {
					// While the toolbar is hidden and the first item is visible, the list is
					// detached, scrolled so item 0 sits 56dp above the top, then reattached.
					toolbarActivity.detachListView(listView, false);
					listView.smoothScrollToPositionFromTop(0, -Utils.dpToPx(56), 0);
					toolbarActivity.attachListView(listView);
				}
			}
		});
	}
}
