package com.cysario.baconreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.ui.main.MainActivity;

/**
 * Base page of the subreddit lists (mine, popular, search, multis, excluded). The layout comes
 * from getViewResId and must hold the list; the adapter from getAdapter. A tap on a row picks the
 * subreddit when the page was opened for picking ("ARG_PICK_REQUEST"), otherwise opens its feed.
 */
public abstract class SubredditPage extends PageFragment {
	protected boolean isPickRequest;
	protected SubredditAdapter adapter;

	protected abstract SubredditAdapter getAdapter();

	public abstract int getViewResId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isPickRequest = getArguments().getBoolean("ARG_PICK_REQUEST", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getViewResId(), container, false);
		adapter = getAdapter();
		initListView(view, adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SubredditPage.this.onItemClick(parent, v, position, id);
			}
		});
		return view;
	}

	protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Status rows (loading, empty, error) map to no subreddit.
		DbReddit dbReddit = adapter.getSubreddit(position);
		if (dbReddit == null) return;

		RedditId redditId = dbReddit.isMulti()
				? new RedditId(dbReddit.multi.name, true)
				: new RedditId(dbReddit.subreddit.display_name, false);

		if (isPickRequest && getActivity() instanceof SubredditListActivity) {
			((SubredditListActivity) getActivity()).finishWithRedditId(redditId);
		} else {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra(MainActivity.EXTRA_REDDITID, redditId.toString());
			startActivity(intent);
		}
	}
}
