/*
 * Shows popular subreddits in a list built from one API request, with the results merged with
 * locally stored subreddits. The page supplies only its layout and a private adapter. That adapter
 * starts with hasMore set, leaves fetchData empty, and does the whole load in onLoadMore, clearing
 * hasMore once the request completes.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.os.Bundle;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Subreddit;

import java.util.List;

public class PopularPage extends SubredditPage {
	
	public static PopularPage instance(boolean pickRequest) {
		Bundle args = new Bundle();
		// The pick flag travels in the fragment arguments, so it survives fragment re-creation.
		args.putBoolean("ARG_PICK_REQUEST", pickRequest);
		
		PopularPage page = new PopularPage();
		page.setArguments(args);		
		return page;
	}

	@Override
	protected SubredditAdapter getAdapter() {
		return new SubredditPopularAdapter(getActivity(), isPickRequest);
	}
	
	@Override
	public int getViewResId() {
		return R.layout.fragment_listview;
	}

	private static class SubredditPopularAdapter extends SubredditAdapter {

		public SubredditPopularAdapter(Activity activity, boolean isPickRequest) {
			super(activity, isPickRequest);
			// Starts true; the one popular request clears it when it completes.
			this.hasMore = true;
		}
		
		@Override
		public void fetchData() {
			// Data is loaded in onLoadMore
		}

		@Override
		protected void onLoadMore() {
			
			RedditApi.getSubredditsPopular(activity, new Tasks.OnCompleteListener<Listing>(){
				@Override
				public void onComplete(Listing holder) {
					// The list is replaced wholesale rather than appended to.
					items.clear();
					List<DbReddit> cached = DBManager.fetchDbReddits(true, true, false);
					
					for (Subreddit subreddit : holder.getChildren(Subreddit.class)) {
						DbReddit reddit = null;
						// A linear search of the cached rows for a case-insensitive name match. A
						// match is used in place of a fresh row, so "Pics" and "pics" count as the
						// same subreddit.
						for (DbReddit r : cached) {
							if (r.subreddit.display_name.equalsIgnoreCase(subreddit.display_name)) {
								reddit = r; break;
							}
						}
						
						if (reddit == null) reddit = DbReddit.fromSubreddit(subreddit);
						items.add(reddit);
					}
					hasMore = false;
					loadSuccess();					
				}
				
				@Override
				public void onCancel(String message) {
					loadError(message);					
				}
			});
		}
	}
}
