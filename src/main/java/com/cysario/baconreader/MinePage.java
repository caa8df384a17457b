/*
 * Shows the subreddits stored in the local database as a single list with no paging, loading them
 * when the adapter is built and again on each reload.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.os.Bundle;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;

import java.util.List;

public class MinePage extends SubredditPage implements ReloadingFragment {

	/**
	 * Stores the picker flag in the fragment arguments under ARG_PICK_REQUEST, so it is kept when
	 * the fragment is recreated from its arguments.
	 */
	public static MinePage instance(boolean isForPicker) {
		Bundle arguments = new Bundle();
		arguments.putBoolean("ARG_PICK_REQUEST", isForPicker);
		MinePage page = new MinePage();
		page.setArguments(arguments);
		return page;
	}
	
	@Override
	protected SubredditAdapter getAdapter() {
		return new SubredditMineAdapter(getActivity(), isPickRequest);
	}
	
	private static class SubredditMineAdapter extends SubredditAdapter {

		public SubredditMineAdapter(Activity context, boolean isPickRequest) {
			super(context, isPickRequest);
			// Loads every row up front and then marks that no more pages exist, so onLoadMore is
			// never needed.
			fetchData();
			hasMore = false;
		}

		@Override
		public void fetchData() {
			// Clearing first keeps repeated reloads from stacking duplicate rows.
			items.clear();
			List<DbReddit> mineList = DBManager.fetchDbReddits(true, true, false);
			items.addAll(mineList);
			loadSuccess();
			notifyDataSetChanged();
		}

		@Override
		protected void onLoadMore() {
			// not used
		}
		
	}

	@Override
	public int getViewResId() {
		return R.layout.fragment_listview;
	}

	@Override
	public void onReload() {
		adapter.fetchData();
	}
}
