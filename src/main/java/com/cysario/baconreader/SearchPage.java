/*
 * Shows a subreddit search result list in a fragment and returns the picked subreddit's title to
 * the hosting activity as its result. Its adapter pages through RedditApi search results using an
 * "after" cursor, merging each result with a locally stored DbReddit of the same name when one
 * exists. loadReplace restarts from the first page and clears the old rows only once the new page
 * arrives.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Subreddit;

import java.util.List;

public class SearchPage extends SubredditPage {

	/**
	 * The bundle key is "username" even though it carries the search text.
	 */
	private static final String ARG_QUERY = "username";
	private String searchQuery;

	public static Fragment instance(String search, boolean isPickRequest) {
		Fragment fragment = new SearchPage();
		
		Bundle args = new Bundle();
		args.putString(ARG_QUERY, search);
		args.putBoolean("ARG_PICK_REQUEST", isPickRequest);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		searchQuery = getArguments().getString(ARG_QUERY);
		isPickRequest = getArguments().getBoolean("ARG_PICK_REQUEST");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	protected SubredditAdapter getAdapter() {
		// A new adapter is built from searchQuery as it stands at the time of the call, so
		// setSearchQuery only affects adapters made after it.
		return new SubredditSearchAdapter(getActivity(), isPickRequest, searchQuery);
	}
	
	public SearchPage setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
		return this;
	}
	
	@Override
	protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SubredditAdapter adapter = (SubredditAdapter)parent.getAdapter();
		DbReddit dbReddit = adapter.getSubreddit(position);
		Intent intent = new Intent();
		// The title becomes SearchSubsActivity.EXTRA_RESULT, which SearchActivity forwards to
		// MainActivity.
		intent.putExtra(SearchSubsActivity.EXTRA_RESULT, dbReddit.getTitle());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	private static class SubredditSearchAdapter extends SubredditAdapter {
		
		private String query;
		private String after;
		
		public SubredditSearchAdapter(Activity activity, boolean isPickRequest, String query) {
			super(activity, isPickRequest);
			this.query = query;
			// hasMore starts true; after each page it is set from whether the API returned an
			// after cursor.
			hasMore = true;
		}
		
		@Override
		public void fetchData() {
		}
		
		@Override
		public void loadReplace() {
			after = null;
			loadData(new OnSearchLoadListener() {
				
				@Override
				public void onSuccess() {
					// Runs inside onComplete before new rows are added, so the old rows stay
					// visible until the first page arrives and a failed reload keeps them.
					items.clear();
				}
			});
		}
		
		@Override
		protected void onLoadMore() {
			loadData(null);
		}
		
		private void loadData(final OnSearchLoadListener onSearchLoadListener) {
			RedditApi.getSubredditsSearch(activity, null, after, 0, query, new Tasks.OnCompleteListener<Listing>() {
				
				@Override
				public void onComplete(Listing item) {
					if (onSearchLoadListener != null)
						onSearchLoadListener.onSuccess();
					
					// Search results are matched by display name ignoring case against the stored
					// DbReddits, and a match is reused and updated in place.
					List<DbReddit> list = DBManager.fetchDbReddits(true, true, false);
					List<Subreddit> subreddits = item.getChildren(Subreddit.class);

					for (Subreddit subreddit : subreddits) {
						DbReddit temp = null;
						for (DbReddit reddit : list) {
							if (!reddit.subreddit.display_name.equalsIgnoreCase(subreddit.display_name)) continue;
							temp = reddit;
							break;
						}
						
						// With no stored match, a new DbReddit is built holding only name and
						// display_name, plus the counts set below.
						if (temp == null) {
							temp = new DbReddit();
							temp.subreddit = new DbReddit.DbSubreddit();
							temp.subreddit.name = subreddit.name;
							temp.subreddit.display_name = subreddit.display_name;
						}
						
						temp.subreddit.subscribers = subreddit.subscribers;
						temp.subreddit.created_utc = subreddit.created_utc;
						items.add(temp);
					}

					// A null cursor means the last page was loaded, which ends paging.
					after = item.getAfter();
					hasMore = after != null;
					loadSuccess();
				}
				
				@Override
				public void onCancel(String message) {
					loadError(message);
				}
			});
		}	
	}
	
	@Override
	public int getViewResId() {
		return R.layout.fragment_listview;
	}
	
	public interface OnSearchLoadListener {
		public void onSuccess();
	}
}
