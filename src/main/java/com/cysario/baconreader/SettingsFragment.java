/*
 * Shows one settings section as a clickable list and reacts to results of activities started from
 * it. newInstance stores the section index and tablet flag in the arguments, onCreate copies them
 * into fields, and onCreateView builds a SettingsAdapter over a fresh list for that section. A tap
 * passes through isSettingEnabled, then a SettingItemHelper handles it and may call back to
 * rebuild the adapter. update() refreshes the adapter after each tap and each activity result, so
 * onCreateView must have run before either happens.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.adapters.Setting;
import com.cysario.baconreader.adapters.SettingIds;
import com.cysario.baconreader.adapters.SettingItemHelper;
import com.cysario.baconreader.adapters.SettingsAdapter;
import com.cysario.baconreader.reddit.RedditApi;

import java.util.ArrayList;

public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	public static final String 	TAG 					= "Settings";
	private static final String ARG_TABLETUI 			= "tabletUI";
	private static final String ARG_SECTION 			= "section";
	public static final int		SECTION_APPEARANCE 		= 0;
	public static final int 	SECTION_LISTVIEW 		= 1;
	public static final int 	SECTION_DETAILVIEW 		= 2;
	public static final int 	SECTION_NOTIFICATIONS 	= 3;
	public static final int 	SECTION_FILTERS 		= 4;
	public static final int 	SECTION_OTHER 			= 5;
	/**
	 * Indexed by the SECTION_ constants, so entry 2 is the title of SECTION_DETAILVIEW; the
	 * section menu lists these in this order, so a row position there equals the matching
	 * constant.
	 */
	public static final String[] sectionTitles			= new String[] {"Appearance", "List View", "Detail View", "Notifications", "Filters", "Other"}; 
	
	private boolean	  				tabletUI;
	private ListView  				listView;
	private SettingsAdapter 		adapter;  
	private ArrayList<Setting>		list;
	private int						section;
	
	// simplified ctor is required for fragments
	public SettingsFragment() {
	}
	
	public static SettingsFragment newInstance(int section, boolean tabletUI) {
		SettingsFragment fragment = new SettingsFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION, section);
		args.putBoolean(ARG_TABLETUI, tabletUI);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The instance survives configuration changes, so section and tabletUI stay set; the view
		// is still rebuilt, which is why onCreateView creates a new list and adapter each time.
		setRetainInstance(true);
		section  = getArguments().getInt(ARG_SECTION);
		tabletUI = getArguments().getBoolean(ARG_TABLETUI);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_fragment, container, false);
		
		// The same list is handed again to the replacement adapter that onUpdate builds.
		list = new ArrayList<Setting>();
		adapter = new SettingsAdapter(getActivity(), list, tabletUI, section);
		listView = (ListView)v.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		return v;
	}
	
	public void update() {
		adapter.refresh();
	}
	
	public int getSection() {
		return section;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Setting setting = this.adapter.getItem(position);
		// Rows that the current preferences disable ignore taps, so no helper runs and the list is
		// not refreshed.
		if (!isSettingEnabled(setting.id)) {
			return;
		}
		
		// The helper receives the host cast to SettingsActivity, so this fragment must be hosted
		// by one or the tap throws.
		SettingItemHelper helper = new SettingItemHelper((SettingsActivity)getActivity(), new SettingItemHelper.SettingItemListener() {
			
			@Override
			public void onUpdate() {
				// Replaces the adapter instead of refreshing it; in tablet mode the activity's
				// views are also cleared, but only when the host really is a SettingsActivity.
				SettingsFragment.this.adapter = new SettingsAdapter(getActivity(), list, tabletUI, section);
				listView.setAdapter(SettingsFragment.this.adapter);	
				if (tabletUI && getActivity() instanceof SettingsActivity) {
					((SettingsActivity)getActivity()).clearViews();
				}
			}
		});
		helper.onItemClick(setting);		
		// Runs after the helper even if onUpdate already swapped adapters, in which case the new
		// adapter is the one refreshed.
		update();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 10203 together with RESULT_OK closes the host activity; the list is
		// refreshed in every case.
		if (requestCode == 10203 && resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		} 
		update();
	}

	/**
	 * Only DEFAULT_VIEW_TIMELINE can be disabled: it is enabled just when
	 * RedditApi.sortRequiresTime accepts the stored default sort type, and every other setting
	 * returns true.
	 */
	private boolean isSettingEnabled(SettingIds settingId) {
		boolean enabled = true;
		if (settingId.equals(SettingIds.DEFAULT_VIEW_TIMELINE)) {
			enabled = RedditApi.sortRequiresTime(Preferences.getDefaultViewSortType());
		}
		return enabled;
	}

}
