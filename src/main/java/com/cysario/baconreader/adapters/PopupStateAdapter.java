package com.cysario.baconreader.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a popup list that marks one row as the current state. Each row is a text with an
 * optional star; subclasses fill items in reset() and bind a row in updateView().
 */
public abstract class PopupStateAdapter<T> extends BaseAdapter {

	protected final List<T> items = new ArrayList<>();

	protected static class Holder {
		public TextView textView;
		public ImageView starView;
	}

	/**
	 * Binds the row v (whose tag is its Holder) to the item at position.
	 */
	protected abstract View updateView(View v, int position);

	/**
	 * Rebuilds the items.
	 */
	public abstract void reset();

	/**
	 * Position of the current row, or -1.
	 */
	public abstract int getSelected();

	protected int getSelected(T item) {
		return items.indexOf(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = createRow(parent.getContext());
		}
		return updateView(v, position);
	}

	private View createRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(Utils.dpToPx(48));
		row.setPadding(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0);

		Holder holder = new Holder();
		holder.textView = new TextView(context);
		holder.textView.setTextSize(16);
		holder.textView.setSingleLine(true);
		ThemeHelper.applyRobotoRegular(holder.textView);
		row.addView(holder.textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		holder.starView = new ImageView(context);
		holder.starView.setImageResource(R.drawable.ic_ab_star_orange);
		int size = Utils.dpToPx(20);
		row.addView(holder.starView, new LinearLayout.LayoutParams(size, size));

		row.setTag(holder);
		return row;
	}
}
