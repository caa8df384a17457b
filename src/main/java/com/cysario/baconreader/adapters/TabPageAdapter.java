package com.cysario.baconreader.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of pages, with one title per page for the tab indicator.
 */
public class TabPageAdapter extends FragmentPagerAdapter {
	private final List<? extends Fragment> pages;
	private final List<String> titles;

	public TabPageAdapter(FragmentManager fm, List<? extends Fragment> pages, List<String> titles) {
		super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
		this.pages = pages;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position < titles.size() ? titles.get(position) : null;
	}
}
