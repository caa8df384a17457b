/*
 * Base for tabbed screens. Subclasses fill the parallel pages and titles lists in initPages.
 * onCreate then binds those lists to a ViewPager and a TabPageIndicator and restores the selected
 * tab. Tab changes call onDeselected on the old page and onSelected on the new one, so one page at
 * a time is current. Its index is saved for recreation.
 */
package com.cysario.baconreader;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.TabPageAdapter;
import com.cysario.baconreader.tabpageindicator.TabPageIndicator;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class PageActivity extends ToolbarActivity {
	/**
	 * The tab strip is 48dp tall; the toolbar layout becomes 56dp plus this, with the tabs as its
	 * bottom inset.
	 */
	private static final int TABS_HEIGHT = Utils.dpToPx(48);
	private static final String STATE_CURRENTPAGE = "current_page";
	
	public ViewPager pager;
	private TabPageIndicator tabs;
	private TabPageAdapter pagerAdapter;
	
	protected ArrayList<PageFragment> pages = new ArrayList<>();
	protected List<String> titles = new ArrayList<>();
	protected PageFragment currentPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_page);
		Preferences.setNavigationBarColor(getWindow());
		setToolbarLayoutHeight(Utils.dpToPx(56) + TABS_HEIGHT);
		setToolbarBottomInset(TABS_HEIGHT);
		createToolbar();

		// Must run before the adapter is built, because the adapter and the offscreen limit read
		// pages and titles.
		initPages();
		
		pagerAdapter = new TabPageAdapter(getSupportFragmentManager(), pages, titles);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		// keep all pages alive when tabbing away from them
		pager.setOffscreenPageLimit(pages.size());
		
		// A subclass may already have set currentPage in initPages. Otherwise the saved index is
		// used, or 0 on first launch; an index at or beyond pages.size() leaves no page selected.
		if (currentPage == null) {
			int position = (savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_CURRENTPAGE));
			if (position < pages.size())
				currentPage = pages.get(position);
		}

		if (currentPage != null) {
			currentPage.onSelected();
			// indexOf returns -1 if currentPage is not in pages.
			pager.setCurrentItem(pages.indexOf(currentPage));
		}

		tabs = (TabPageIndicator) findViewById(R.id.tabs);
		tabs.setViewPager(pager, pager.getCurrentItem());
		tabs.setOnPageChangeListener(changeListener);
	}

	protected abstract void initPages();

	private ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {
			if (currentPage != null)
				currentPage.onDeselected();
			// arg0 is the new tab index into pages; the previous page is deselected first.
			currentPage = pages.get(arg0);
			currentPage.onSelected();
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Nothing is saved when no page is selected, so recreation falls back to index 0.
		if (currentPage != null)
			outState.putInt(STATE_CURRENTPAGE, pages.indexOf(currentPage));
	}
	
}
