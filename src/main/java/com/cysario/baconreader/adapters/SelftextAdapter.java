/*
 * Turns spanned self-text into a list of non-clickable text rows. The text is split into segments
 * that each run to the first newline at or after SEGMENT_SIZE characters. Segments are built once
 * in the constructor and never change.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class SelftextAdapter extends BaseAdapter {
	private static final int SEGMENT_SIZE = 1000;

	private final Activity activity;
	private final List<Spannable> segments;
	
	public SelftextAdapter(final Activity activity, String html, String baseUrl) {
		this.activity = activity;
		this.segments = new ArrayList<Spannable>();
		
		RedditSpanner spanner = new RedditSpanner(html, baseUrl);
		Spannable spannable = spanner.getSpannable();
		
		// Empty text yields zero rows.
		if (spannable.length() == 0)
			return;
		
		int start = 0;
		while (start < spannable.length()) {
			// manually break the string at the first line break after SEGMENT_SIZE characters
			int end = start + SEGMENT_SIZE;
			while (end < spannable.length() && spannable.charAt(end) != '\n')
				end ++;
			
			Spannable segment;
			// The newline that ends a segment is left out, and end++ starts the next segment after
			// it. Example: length 2500 with newlines at 1200 and 2300 gives segments 0–1200,
			// 1201–2300 and 2301–2500.
			if (end < spannable.length()) {
				segment = (Spannable) spannable.subSequence(start, end);
				end ++;
			}
			else {
				segment = (Spannable) spannable.subSequence(start, spannable.length());
			}
			
			segments.add(segment);
			start = end;
		}
	}
	
	@Override
	public int getCount() {
		return segments.size();
	}

	@Override
	public Object getItem(int position) {
		return segments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// All rows are disabled, so taps on them do nothing in the list.
		return false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.selftext_item, parent, false);
			
			Holder holder = new Holder();
			holder.textView = (TextView) view.findViewById(R.id.text);
			
			view.setTag(holder);
			ThemeHelper.applyFontSize(holder.textView);
			ThemeHelper.applyRobotoRegular(holder.textView);
		}
		
		Holder holder = (Holder) view.getTag();
		Spannable segment = (Spannable) getItem(position);
		holder.textView.setText(segment);
		
		return view;
	}
	
	private static class Holder {
		TextView textView;
	}
}
