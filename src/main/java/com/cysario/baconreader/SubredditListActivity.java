package com.cysario.baconreader;

import android.content.Intent;
import android.os.Bundle;

import com.cysario.baconreader.data.RedditId;

/**
 * Tabs of subreddit lists. Opened from the drawer it manages subscriptions, stars, multireddits
 * and exclusions. With the extra "PickRequest" it picks one: the chosen RedditId comes back as the
 * string extra "redditId" with RESULT_OK. "OpenCommonTabs" limits the choice to subreddits (no
 * multireddit tab).
 */
public class SubredditListActivity extends PageActivity {
	public static final String EXTRA_PICK_REQUEST = "PickRequest";
	public static final String EXTRA_OPEN_COMMON_TABS = "OpenCommonTabs";
	public static final String EXTRA_REDDIT_ID = "redditId";

	private boolean isPickRequest;
	private boolean openCommonTabs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, which builds the pages.
		isPickRequest = getIntent().getBooleanExtra(EXTRA_PICK_REQUEST, false);
		openCommonTabs = getIntent().getBooleanExtra(EXTRA_OPEN_COMMON_TABS, false);
		super.onCreate(savedInstanceState);
		setToolbarTitle(isPickRequest ? getString(R.string.choose_subreddit) : "Manage subreddits");
	}

	@Override
	protected void initPages() {
		pages.add(MinePage.instance(isPickRequest));
		titles.add("My subreddits");
		pages.add(PopularPage.instance(isPickRequest));
		titles.add("Popular");
		if (!openCommonTabs) {
			pages.add(MultiSubredditsPage.instance(isPickRequest));
			titles.add("Multireddits");
		}
		// Exclusions are only managed, never picked.
		if (!isPickRequest) {
			pages.add(ExcludePage.instance(false));
			titles.add("Excluded");
		}
	}

	public void finishWithRedditId(RedditId redditId) {
		Intent data = new Intent();
		data.putExtra(EXTRA_REDDIT_ID, redditId.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
