/*
 * Base list adapter for rows of subreddits, built on StateAdapter. Positions inside items are
 * drawn as subreddit rows, and every other position is passed to the superclass. Each row gets a
 * SubredditHolder, whose subscribe and star checkboxes call back into onCheckboxClicked and
 * onStarClicked. The holder asks what the checkboxes should show through subredditHelper, which
 * forwards to this adapter's overridable isStarred and isChecked, so a subclass changes both
 * queries in one place. Subclasses must supply fetchData.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.cysario.baconreader.R;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.SubredditManager;

public abstract class SubredditAdapter extends StateAdapter {
	public static final int TYPE_SUB = 3;
	/**
	 * TYPE_COUNT is 4, so getViewTypeCount allows for types 0 to 3. Subreddit rows use 3.
	 */
	public static final int TYPE_COUNT = TYPE_SUB + 1;
	public static final int TYPE_FIRST = TYPE_SUB;
	protected boolean isPickRequest;
	/**
	 * This is a bridge, so the holder never needs a reference to the adapter. A subclass override
	 * of isStarred or isChecked reaches every row.
	 */
	protected SubredditHelper subredditHelper =  new SubredditHelper() {
		@Override
		protected Boolean isStarred(DbReddit dr) {
			return SubredditAdapter.this.isStarred(dr);
		}

		@Override
		protected Boolean isChecked(DbReddit dr) {
			return SubredditAdapter.this.isChecked(dr);
		}
	};

	public SubredditAdapter(Activity activity, boolean isPickRequest) {
		super(activity);
		this.isPickRequest = isPickRequest;
	}

	protected SubredditHolder.SubredditListener subredditListener;

	public void setSubredditListener(SubredditHolder.SubredditListener listener) {
		this.subredditListener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(final int position) {
		if (position >= 0 && position < items.size()) {
			return TYPE_SUB;
		}
		return super.getItemViewType(position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		int type = getItemViewType(position);
		// Only TYPE_SUB meets this range check.
		if (type >= TYPE_SUB && type < TYPE_COUNT) {
			View view = row;

			// The holder is built once per inflated view and kept in the view's tag. Recycled
			// views skip this block and are only rebound below.
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.item_subreddit, null);
				SubredditHolder sh = new SubredditHolder(view, subredditHelper, new SubredditHolder.SubredditListener() {
					@Override
					public void onSubscribe(DbReddit dr, CheckBox cbx) {
						onCheckboxClicked(position, cbx, dr);
					}

					@Override
					public void onStar(DbReddit dr, boolean checked) {
						onStarClicked(checked, dr);
					}
				});
				sh.setPickRequest(isPickRequest);
				view.setTag(sh);
			}

			// getSubreddit only returns null outside the range of items, and getItemViewType has
			// already sent those positions to the superclass, so dr is not null here.
			DbReddit dr = getSubreddit(position);
			SubredditHolder sh = (SubredditHolder) view.getTag();
			sh.updateView(dr);

			return view;
		}
		return super.getView(position, row, parent);
	}

	public DbReddit getSubreddit(int position) {
		if (position >= 0 && position < items.size()) {
			return (DbReddit) items.get(position);
		}
		return null;
	}

	@Override
	public void requery() {
		// Only redraws the rows from the items already held; it fetches nothing.
		notifyDataSetChanged();
	}
	
	protected Boolean isStarred(DbReddit dr) {
		return dr.getStarred();
	}

	/**
	 * Multis always return false, not null, so their subscribe checkbox is shown but unchecked.
	 */
	protected Boolean isChecked(DbReddit dr) {
		// is this the actual multi that we want to hide changes from or the display version
		return (!dr.isMulti()) && dr.subreddit.subscribed;
	}

	protected void onCheckboxClicked(int position, final CheckBox cbx, final DbReddit dr) {
		final boolean isChecked = cbx.isChecked();
		// The checkbox stays disabled until the request completes or fails. This stops a second
		// toggle while one is still pending.
		cbx.setEnabled(false);
		if (isChecked) {
			Toast.makeText(activity, "Subscribing, please wait.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "Unsubscribing, please wait.", Toast.LENGTH_SHORT).show();
		}
		SubredditManager.changeSubscribed(activity, dr, isChecked, new Tasks.OnCompleteListener<Void>() {
			@Override
			public void onComplete(Void result) {
				String message = isChecked ? "Subscribed to " : "Unsubscribed from ";
				message += dr.subreddit.display_name + ".";
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				cbx.setEnabled(true);
				// Flips the cached flag rather than copying isChecked. For example, a click that
				// checks the box on an unsubscribed sub turns false into true.
				dr.subreddit.subscribed = !dr.subreddit.subscribed;
			}

			@Override
			public void onCancel(String error) {
				String message = isChecked ? "Error while subscribing to "
						: "Error while unsubscribing from ";
				message += dr.subreddit.display_name + ".";
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				// On failure the checkbox goes back to its state before the click, and the cached
				// flag is left as it was.
				cbx.setChecked(!isChecked);
				cbx.setEnabled(true);
			}
		});
	}

	protected void onStarClicked(boolean isChecked, DbReddit dr) {
		if (isChecked) {
			Toast.makeText(activity, "Added to top of subreddit list", Toast.LENGTH_SHORT).show();
		}
		// The change is written straight to the local database. This call gets no callback and
		// shows no error message.
		DBManager.updateDbSubredditFlag(dr, 2, isChecked);
	}

	public abstract void fetchData();

}
