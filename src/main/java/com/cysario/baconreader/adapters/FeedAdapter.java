/*
 * Lists the feeds the user can open and highlights the one now showing. reset rebuilds the list:
 * fixed entries first, then the user's saved subreddits when a session exists, or the default
 * subreddit names otherwise. setCurrent must be called before rows are drawn or a selection is
 * asked for, since updateView and getSelected both read the current feed's title.
 */
package com.cysario.baconreader.adapters;

import android.view.View;

import com.cysario.baconreader.FeedItem;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.List;

import timber.log.Timber;

public class FeedAdapter extends PopupStateAdapter<FeedItem> {

	/**
	 * The feed now on screen; its title is compared case-insensitively with each row's text.
	 */
	private RedditId current;
	
	@Override
	protected View updateView(View v, int position) {
		FeedItem item = getItem(position);
		Holder h = (Holder) v.getTag();
		h.textView.setText(item.text);
		
		if (item.starred) {
			h.starView.setVisibility(View.VISIBLE);
		}
		else {
			h.starView.setVisibility(View.GONE);
		}
		
		Timber.i("checknull updateView current=" + current);
		// Exactly the row whose text matches the current title gets the upvote colour; every other
		// row is reset to the normal colour because views are recycled.
		if (current.getTitle().equalsIgnoreCase(item.text)) {
			((Holder) v.getTag()).textView.setTextColor(ThemeHelper.getData(R.attr.upvoteColor));
		}
		else {
			((Holder) v.getTag()).textView.setTextColor(ThemeHelper.getData(R.attr.textColor));
		}
		
		return v;
	}
	
	@Override
	public void reset() {
		items.clear();
		// These four entries always lead, in this order; "My Random" is added only for gold
		// accounts and "Friends" only when a session exists.
		items.add(new FeedItem("Front Page", false));
		items.add(new FeedItem("All", false));
		items.add(new FeedItem("Popular", false));
		items.add(new FeedItem("Random", false));
		if(SessionManager.isGold()) {
			items.add(new FeedItem("My Random", false));
		}
		if (SessionManager.hasCurrent()) {
			items.add(new FeedItem("Friends", false));
		}
		if (SessionManager.hasCurrent()) {
			List<DbReddit> subreddits = DBManager.fetchDbReddits(true, true, true);
			
			for (DbReddit dbReddit : subreddits) {
				items.add(new FeedItem(dbReddit.getTitle(), dbReddit.getStarred()));
			}
		}
		else {
			List<String> defaultSubreddits = SubredditManager.getDefaultSubreddits();
			for (String subreddit : defaultSubreddits) {
				items.add(new FeedItem(subreddit, false));
			}
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getSelected() {
		// Builds a probe item from the current title and hands it to the parent's lookup for the
		// matching row.
		return getSelected(new FeedItem(current.getTitle(), false));			
	}

	public void setCurrent(RedditId current) {
		this.current = current;
		notifyDataSetChanged();
	}

	public RedditId getCurrent() {
		return current;
	}

	public String getTitle(int position) {
		return items.get(position).text;
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

}
