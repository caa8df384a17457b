/*
 * Binds one subreddit row and sends checkbox clicks to a SubredditListener. The subtitle combines
 * the subscriber count, which multis don't show, with the subreddit's age. Whether each checkbox
 * is shown, and its checked state, comes from SubredditHelper. A null answer hides the box, and no
 * session or a pick request also hides both boxes. Clicks reach the listener only when there is a
 * current session and the row is not a pick request.
 */
package com.cysario.baconreader.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class SubredditHolder implements View.OnClickListener {

	private boolean isPickRequest;
	private DbReddit dr;
	private SubredditListener subredditListener;
	public TextView title;
	public TextView subTitle;
	public CheckBox subscribed;
	public CheckBox starred;
	private SubredditHelper subredditHelper;

	public SubredditHolder(View view, SubredditHelper subredditHelper, SubredditListener listener) {
		this.subredditHelper = subredditHelper;

		title = (TextView) view.findViewById(R.id.subredditLgTitle);
		ThemeHelper.applyRobotoMedium(title);

		subTitle = (TextView) view.findViewById(R.id.subredditSubText);
		ThemeHelper.applyRobotoMedium(subTitle);

		subscribed = (CheckBox) view.findViewById(R.id.subscribed);
		starred = (CheckBox) view.findViewById(R.id.star);

		// isPickRequest still holds its default of false here, because setPickRequest can only run
		// after construction. So this check hides the boxes only when there is no session.
		if (isPickRequest || !SessionManager.hasCurrent()) {
			setStarredVisible(false);
			setSubscribeVisible(false);
		}

		subredditListener = listener;
		subscribed.setOnClickListener(this);
		starred.setOnClickListener(this);
	}

	public void setSubscribeVisible(boolean visible) {
		subscribed.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setStarredVisible(boolean visible) {
		starred.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Call before updateView. It controls subtitle visibility, the checkbox queries and click
	 * handling.
	 */
	public void setPickRequest(boolean isPickRequest) {
		this.isPickRequest = isPickRequest;
	}

	public void updateView(DbReddit dr) {
		this.dr = dr;
		title.setText(dr.getTitle());
		// For example, with 1200 subscribers and getPrettyTime returning "3 years ago", the
		// subtitle reads "1200 subscribers, 3 years old." A multi shows only "3 years old."
		String sub = (!dr.isMulti() ? (dr.subreddit.subscribers + " subscribers, ") : "");
		sub += Utils.getPrettyTime(dr.getCreatedUtc()).replace(" ago", " old");
		subTitle.setText(sub);

		if (!isPickRequest) {
			// A creation time of 0 hides the subtitle. In pick mode the visibility is never
			// changed here.
			if (dr.getCreatedUtc() == 0) {
				subTitle.setVisibility(View.GONE);
			} else {
				subTitle.setVisibility(View.VISIBLE);
			}
		}

		Boolean isStared = null;
		Boolean isChecked = null;
		if (!isPickRequest && SessionManager.hasCurrent()) {
			isChecked = isChecked(dr);
			isStared = isStarred(dr);
		}

		if (isChecked == null) {
			setSubscribeVisible(false);
		} else {
			setSubscribeVisible(true);
			subscribed.setChecked(isChecked);
			// The tag stores the bound subreddit, because a recycled view holds a different one
			// after each rebind.
			subscribed.setTag(dr);
		}
		if (isStared == null) {
			setStarredVisible(false);
		} else {
			setStarredVisible(true);
			starred.setChecked(isStared);
			starred.setTag(dr);
		}
	}

	protected Boolean isStarred(DbReddit dr) {
		return subredditHelper.isStarred(dr);
	}

	protected Boolean isChecked(DbReddit dr) {
		return subredditHelper.isChecked(dr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.star: {
				// This repeats the visibility rule, so a click cannot reach the listener in pick
				// mode or without a session.
				if (!isPickRequest && SessionManager.hasCurrent()) {
					subredditListener.onStar(dr, ((CheckBox) v).isChecked());
				}
				break;
			}
			case R.id.subscribed: {
				if (!isPickRequest && SessionManager.hasCurrent()) {
					subredditListener.onSubscribe(dr, (CheckBox) v);
				}
				break;
			}
		}
	}

	/**
	 * A class with empty default methods, so a caller overrides only the callbacks it needs.
	 */
	public static class SubredditListener {
		public void onSubscribe(DbReddit dr, CheckBox cbx) { };
		public void onStar(DbReddit dr, boolean checked) { };
	}
}
