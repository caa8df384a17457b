/*
 * Lists a subreddit's report rules as single-choice checkboxes. hasMore starts true, so
 * StateAdapter shows a loading row whose binding triggers onLoadMore. The rules are fetched once,
 * filtered to comment or link rules by kind, and hasMore then drops to false, so no further load
 * happens. The chosen rule is kept here and set via setSelected. Holders report taps through
 * OnSelectReasonListener.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Rule;
import com.cysario.baconreader.reddit.RulesResponse;

public class ReportReasonAdapter extends StateAdapter {
	private String subredditName, kind;
	private Rule selected;
	private OnSelectReasonListener onSelectReasonListener;
	
	public ReportReasonAdapter(Activity activity, String subredditName, String kind) {
		super(activity);
		this.subredditName = subredditName;
		this.kind = kind;
		this.hasMore = true;
	}

	public final void setOnSelectReasonListener(OnSelectReasonListener listener) {
		this.onSelectReasonListener = listener;
	}
	
	public final void setSelected(Rule selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}
	
	public Rule getSelected() {
		return selected;
	}

	@Override
	protected void onLoadMore() {
		// Cleared before the request so a repeated load does not append the rules twice.
		items.clear();
		
		RedditApi.getSubredditRule(activity, subredditName, new Tasks.OnCompleteListener<RulesResponse>() {
			@Override
			public void onComplete(RulesResponse item) {
				// Any kind other than "comments" is treated as a link report.
				String type = kind.equals("comments") ? "comment" : "link";
				items.addAll(item.getRules(type));
				hasMore = false;
				loadSuccess();
			}
			
			// No error row is set; the loading row disappears and the message is shown as a toast
			// instead.
			@Override public void onCancel(String message) {
				hasMore = false;
				notifyDataSetChanged();
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_LOADING) 
			return super.getView(position, view, parent);

		if (view == null) {
			view = LayoutInflater.from(activity).inflate(ReportReasonHolder.getResourceId(), parent, false);
			ReportReasonHolder holder = new ReportReasonHolder(view, onSelectReasonListener);
			view.setTag(holder);
		}
		
		ReportReasonHolder holder = (ReportReasonHolder) view.getTag();
		// Each row is bound with whether its rule equals the current selection, so only one box
		// shows as checked after notifyDataSetChanged.
		holder.updateView(items.get(position), isSelected(items.get(position)));
		
		return view;
	}
	
	private boolean isSelected(Object item) {
		Rule rule = (Rule) item;
		return selected != null && selected.equals(rule);
	}

	@Override
	public int getCount() {
		// Replaces StateAdapter's count, so there is never an empty or error row, only the loading
		// row while hasMore. Example: 1 before the load, 3 after loading three rules.
		int count = items.size();
		if (hasMore)
			count++;
		
		return count;
	}

	public interface OnSelectReasonListener {
		void onSelect(Rule rule);
	}
}
