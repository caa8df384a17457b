/*
 * Backs the navigation drawer list with five row kinds (header, account, item, spacer, separator),
 * each inflated from its own layout and bound through a per-row Holder. Callers hand in a
 * ready-built list of DrawerItem values with setItems and register the three click listeners
 * beforehand. The listeners are attached only when a row view is first inflated, so they must be
 * set before the list first draws. Each clickable icon or arrow view carries its current
 * DrawerItem as its tag, which lets one shared listener tell which row was tapped.
 */
package com.cysario.baconreader.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	private OnClickListener addAccountClick;
	private OnClickListener accountRemoveClick;
	private OnClickListener expandClick;
	
	/**
	 * Row types run from 1 to 5, so a count of 6 keeps every type value below the count, as
	 * ListView requires of view type indices.
	 */
	public static final int TYPE_COUNT = 6;
	
	public static final int TYPE_HEADER = 1;
	public static final int TYPE_ACCOUNT = 2;
	public static final int TYPE_ITEM = 3;
	public static final int TYPE_SPACER = 4;
	public static final int TYPE_SEPARATOR = 5;
	
	/**
	 * Replaced wholesale by setItems; the adapter keeps the caller's list rather than copying it.
	 */
	private List<DrawerItem> items = new ArrayList<DrawerItem>();
	
	public DrawerAdapter() {
		super();
	}
	public void setItems(List<DrawerItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	public void setAccountIconClick(OnClickListener listener) {
		accountRemoveClick = listener;
	}
	public void setExpandClick(OnClickListener listener) {
		expandClick = listener;
	}
	public void setAddAccountClick(OnClickListener listener) {	
		addAccountClick = listener;
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public int getItemViewType(int position) {
		DrawerItem item = items.get(position);
		return item.type;
	}
	/**
	 * Header icons start the add-account flow and account icons the remove flow; other types get
	 * null, which clears any listener.
	 */
	private OnClickListener getIconViewClickListener(int type) {
		OnClickListener l = null;
		switch (type) {
		case TYPE_HEADER:
			l = addAccountClick;
			break;
		case TYPE_ACCOUNT: 
			l = accountRemoveClick;
			break;
		}
		
		return l;
	}
	/**
	 * Header and plain items share the expand listener; spacers, separators and accounts get none.
	 */
	private OnClickListener getExpandViewClickListener(int type) {
		OnClickListener l = null;
		switch (type) {
		case TYPE_HEADER:
			l = expandClick;
			break;
		case TYPE_ITEM: 
			l = expandClick;
			break;
		}
		
		return l;
	}
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerItem item = items.get(position);
		View v = convertView;
		int type = getItemViewType(position);
		
		// Listeners are bound only here, at inflation. A recycled convertView always has the same
		// view type, so its listener still matches.
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(getTypeViewResId(type), parent, false);
			Holder h = new Holder(v);
			h.setIconViewClickListener(getIconViewClickListener(type));
			h.setExpandViewClickListener(getExpandViewClickListener(type));
			v.setTag(h);
		}
		
		Holder h = (Holder) v.getTag();
		h.updateView(item);
		
		return v;
	}
	
	@Override
	public boolean isEnabled(int position) {
		DrawerItem item = items.get(position);
		// Spacer and separator rows are shown but cannot be clicked or selected.
		return !((item.type == TYPE_SPACER) || (item.type == TYPE_SEPARATOR));
	}
	
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it changes whenever the list is replaced.
		return position;
	}
	
	private int getTypeViewResId(int type) {
		// An unknown type leaves 0, which is not a valid layout id.
		int resId = 0;
		switch (type) {
		case TYPE_HEADER: 
			resId = R.layout.drawer_header;
			break;
		case TYPE_ACCOUNT:
			resId = R.layout.drawer_account;
			break;
		case TYPE_ITEM: 
			resId = R.layout.drawer_item;
			break;
		case TYPE_SEPARATOR:
			resId = R.layout.drawer_separator;
			break;
		case TYPE_SPACER: 
			resId = R.layout.drawer_spacer;
			break;
		}
		
		return resId;
	}
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Caches the optional text, icon and expand views of one inflated row; any of them may be null
	 * when the row's layout lacks that id, hence the null checks.
	 */
	private static class Holder {
		
		public final TextView textView;
		public final ImageView iconView;
		public final ImageView expandView; 
		
		public Holder(View view) {
			textView = (TextView)view.findViewById(R.id.text);
			iconView = (ImageView)view.findViewById(R.id.icon);
			expandView = (ImageView)view.findViewById(R.id.expand); 
			
			if (textView != null) ThemeHelper.applyRobotoMedium(textView);
		}
		
		public void setExpandViewClickListener(OnClickListener listener) {
			if (expandView != null) expandView.setOnClickListener(listener);
		}
		
		public void setIconViewClickListener(OnClickListener listener) {
			if (iconView != null) iconView.setOnClickListener(listener);
		}
		
		/**
		 * Points the arrow at 0 degrees when open and -90 when closed. With duration 0 on API 11
		 * or later the rotation is set directly; otherwise a RotateAnimation about the view's
		 * centre runs, and fillAfter keeps the final angle once it ends.
		 */
		private void rotateSelftextArrow(View view, boolean selfTextOpen, int animDuration) {
			if (animDuration == 0 && Build.VERSION.SDK_INT  >= 11) {
				view.setRotation(selfTextOpen ? 0 : -90);
			}
			else {
				float toDegrees = selfTextOpen ? 0 : -90;
				float fromDegrees = selfTextOpen ? -90 : 0;
				RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(0);
				anim.setDuration(animDuration);
				anim.setFillAfter(true);
				view.startAnimation(anim);
			}
		}
	
		public void updateView(DrawerItem item) {

			if (textView != null && item.text != null) textView.setText(item.text);
			
			if (expandView != null) {
				expandView.setVisibility(item.hasExpand ? View.VISIBLE : View.GONE);
				// Called with duration 0, so on API 11 and later a recycled row snaps to the right
				// angle without animating.
				if (item.hasExpand == true)	rotateSelftextArrow(expandView, item.isExpanded, 0);
				// The tag lets the shared expand listener find the clicked item.
				expandView.setTag(item);
			}
			
			if (iconView != null) {
				// An icon value of 0 or below means no icon and hides the view.
				iconView.setVisibility((item.icon > 0) ? View.VISIBLE : View.GONE);
				
				if (item.icon > 0) iconView.setImageResource(item.icon);
					
				// Headers keep their layout's text colour; other rows use the upvote colour when
				// showing the orange mail icon and the normal text colour otherwise.
				if (item.type != TYPE_HEADER) {
					if (item.icon == R.drawable.ic_nd_mail_orange)
						textView.setTextColor(ThemeHelper.getData(R.attr.upvoteColor));
					else
						textView.setTextColor(ThemeHelper.getData(R.attr.textColor));
				}
				iconView.setTag(item);
			}
		}
	}
	
	/**
	 * Immutable description of one drawer row; the constructors differ only in which of tagString,
	 * hasExpand and isExpanded they set, defaulting to null and false.
	 */
	public static class DrawerItem {
		public final int type;
		public final String text;
		public final int icon;
		public final int tag;
		public final String tagString;
		public final boolean hasExpand;
		public final boolean isExpanded;
		
		public DrawerItem(int type, String text, int icon, int tag) {
			this.type = type;
			this.text = text;
			this.icon = icon;
			this.tag = tag;
			this.tagString = null;
			this.hasExpand = false;
			this.isExpanded = false;
		}
		public DrawerItem(int type, String text, int icon, int tag, boolean hasExpand) {
			this.type = type;
			this.text = text;
			this.icon = icon;
			this.tag = tag;
			this.tagString = null;
			this.hasExpand = hasExpand;
			this.isExpanded = false;
		}
		public DrawerItem(int type, String text, int icon, int tag, String tagString) {
			this.type = type;
			this.text = text;
			this.icon = icon;
			this.tag = tag;
			this.tagString = tagString;
			this.hasExpand = false;
			this.isExpanded = false;
		}
		public DrawerItem(int type, String text, int icon, int tag, String tagString, boolean hasExpand, boolean isExpanded) {
			this.type = type;
			this.text = text;
			this.icon = icon;
			this.tag = tag;
			this.tagString = tagString;
			this.hasExpand = hasExpand;
			this.isExpanded = isExpanded;
		}
	}	
}
