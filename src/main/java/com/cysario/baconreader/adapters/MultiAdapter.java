/*
 * Lists the multis loaded from the database as checkboxes. Each box is checked when that multi
 * already contains the current subreddit, compared case-insensitively. Tapping a box builds a new
 * subreddit list with the current subreddit added or removed, then posts it through
 * SubredditManager. The box stays disabled until the request completes or is cancelled. On cancel
 * the box goes back to the state it had when the row was bound.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.cysario.baconreader.R;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MultiAdapter extends BaseAdapter {
	private final Context context;
	
	private final List<DbReddit> subreddits;
	private String currentSubreddit;
	
	public MultiAdapter(Context context, String currentSubreddit) {
		this.context = context;
		this.currentSubreddit = currentSubreddit;
		
		// Loaded once in the constructor; no other method here reassigns the list.
		subreddits = DBManager.fetchMultis();
	}
	
	@Override
	public int getCount() {
		return subreddits.size();
	}
	
	@Override
	public DbReddit getItem(int position) {
		return subreddits.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.textview_checkbox, null);
			convertView.setTag(new Holder(convertView));
		}
		
		final DbReddit dbReddit = getItem(position);
		// Captured by the click listener below as the state to restore if the post is cancelled.
		final boolean selected = Utils.indexOfCaseInsensitive(dbReddit.multi.subreddits, currentSubreddit) >= 0;
		
		final Holder holder = (Holder) convertView.getTag();
		holder.check.setText(dbReddit.getTitle());
		holder.check.setChecked(selected);
		// The listener is replaced on every bind, so a recycled view always acts on the multi now
		// at its position.
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A new list is built so the multi's own subreddit list is left untouched while
				// the request is pending.
				List<String> list = new ArrayList<String>();
				list.addAll(dbReddit.multi.subreddits);
				
				// A CheckBox toggles itself before its click listener runs, so isChecked is
				// already the state the user asked for.
				if (holder.check.isChecked())
					list.add(currentSubreddit);
				else
					Utils.removeCaseInsensitive(list, currentSubreddit);
				
				// Blocks further taps while the request is in flight; both callbacks re-enable it.
				holder.check.setEnabled(false);
				
				SubredditManager.postMulti(dbReddit.multi.name, dbReddit.multi.is_private, list, context, false, new Tasks.OnCompleteListener<LabeledMulti>() {
					@Override public void onComplete(LabeledMulti item) {
						holder.check.setEnabled(true);
					}
					
					@Override public void onCancel(String message) {
						holder.check.setEnabled(true);
						holder.check.setChecked(selected);
					}
				});				
			}
		});
		
		return convertView;
	}

	private class Holder {
		public CheckBox check;

		public Holder(View parent) {
			check = (CheckBox) parent.findViewById(R.id.checkbox);
			ThemeHelper.applyRobotoMedium(check);
			ThemeHelper.applyFontSize(check);
		}
	}
}
