/*
 * Lists the settings section titles and asks the hosting SettingsActivity to open the section
 * whose row is tapped, passing the row position. Arguments carry the tablet flag and the section
 * to mark; the private adapter reads its titles from SettingsFragment.sectionTitles and hands each
 * row to a Holder that sets the text and shows a divider only in tablet mode. In tablet mode the
 * previously opened row is marked once the list has laid out its rows.
 */
package com.cysario.baconreader;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.utils.ThemeHelper;

public class SettingsMenuFragment extends Fragment {
	
	public static final String 	TAG 		   = "Settings";
	private static final String ARG_TABLETUI   = "tabletUI";
	private static final String ARG_OPENED_SECTION	= "section";
	
	private boolean 			tabletUI;
	private ListView  			listView;
	private SettingsAdapter 	adapter;  
	private int					openedSection;

	public static SettingsMenuFragment newInstance(boolean tabletUI, int section) {
		SettingsMenuFragment fragment = new SettingsMenuFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(ARG_TABLETUI, tabletUI);
		args.putInt(ARG_OPENED_SECTION, section);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps tabletUI and openedSection across configuration changes,
		// while onCreateView rebuilds the list and adapter.
		setRetainInstance(true);
		
		tabletUI = getArguments().getBoolean(ARG_TABLETUI);
		int section = getArguments().getInt(ARG_OPENED_SECTION); 
		// Negative values fall back to the first row, so -1 marks row 0; values past the last row
		// are kept and simply find no child later.
		openedSection = (section < 0) ? 0 : section;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_menu_fragment, container, false);
		listView = (ListView) v.findViewById(R.id.listView);
		
		initAdapter();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is passed as the section, which works because rows follow
				// sectionTitles order; the cast needs a SettingsActivity host.
				adapter.notifyDataSetChanged();
				((SettingsActivity) getActivity()).openFragment(position);
			}

		});
		
		// mark last opened section
		if (tabletUI) {
			// Posted so it runs after the list has laid out its rows; before that getChildAt would
			// find no child.
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					// getChildAt counts only rows currently laid out, so a section that is off
					// screen yields null and nothing is marked.
					View opened = listView.getChildAt(openedSection);
					if (opened != null) {
						// Only a down event at the row's coordinates within the list is sent, so
						// no item click reaches the listener; the list just starts touch handling
						// on that row.
						listView.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, opened.getX(), opened.getY(), 0));
					}					
				}
			});
		}
		
		return v;
	}

	/**
	 * Sections must be set before setAdapter, because the list asks getCount right away and
	 * getCount reads the array's length.
	 */
	public void initAdapter() {
		adapter = new SettingsAdapter();
		adapter.setSections(SettingsFragment.sectionTitles);
		adapter.setTabletUI(tabletUI);
		listView.setAdapter(adapter);
	}
	
	private class SettingsAdapter extends BaseAdapter {

		/**
		 * Separate from the fragment's own tabletUI field; initAdapter copies the value in.
		 */
		private boolean tabletUI = false;
		private String[] sections;

		public SettingsAdapter() {
		}
		
		public void setSections(String[] sections) {
			this.sections = sections;
		}
		
		public void setTabletUI(boolean val) {
			tabletUI = val;
		}
		
		@Override
		public int getCount() {
			return sections.length;
		}

		@Override
		public String getItem(int position) {
			return sections[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parentView) {
			
			if (view == null) {
				// Rows are inflated once and then recycled; the Holder tag saves repeating the
				// view lookups and font setup for reused rows.
				view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.setting_menu_item, null);
				view.setTag(new Holder(view));
			}

			Holder holder = (Holder)view.getTag();
			holder.setSetting(getItem(position));
			holder.setTabletUI(tabletUI);
			holder.updateView();

			return view;
		}
	}
	
	/**
	 * Keeps one row's views plus the title and tablet flag to show; updateView must follow the
	 * setters for them to take effect.
	 */
	private class Holder {
		public final TextView textView;
		public final View divider;

		private String setting;
		private boolean tabletUI;

		public Holder(View view) {
			textView = (TextView)view.findViewById(R.id.text);
			divider = view.findViewById(R.id.divider);
			
			ThemeHelper.applyRobotoMedium(textView);
			ThemeHelper.applyFontSize(textView);
		}

		public void setSetting(String setting) {
			this.setting = setting;
		}
		
		public void setTabletUI(boolean tabletUI) {
			this.tabletUI = tabletUI;
		}

		public void updateView() {
			divider.setVisibility(tabletUI ? View.VISIBLE : View.GONE);
			textView.setText(setting);
		}
	}
}
